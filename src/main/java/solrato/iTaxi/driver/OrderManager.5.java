package solrato.iTaxi.driver;
import android.util.Log;
import app.taxi.Clock;
import app.taxi.OrderData2;
import app.taxi.OrderInfo;
import model.TimeSource;
import app.taxi.TripRecord;
import java.util.ArrayList;

/**
 * Holds the driver's active orders and runs the per-tick state update over them. The public lists
 * other than orders are not touched here.
 */
public class OrderManager {
  public String cancelledMessage = "<b><font color=#FF0000 size=4><div align='center'>\u0414\u0430\u043d\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 \u0431\u044b\u043b \u0441\u043d\u044f\u0442!</font></b></p>";
  public ArrayList<OrderInfo> orders = new ArrayList<>();
  public ArrayList<Object> parsedOrders;
  public ArrayList<Object> archive;
  public ArrayList<Object> tariffs = new ArrayList<>();
  public ArrayList<Object> marginRounds = new ArrayList<>();
  public ArrayList<Object> bonuses = new ArrayList<>();
  public long lastTick;

  /**
   * Called once per tick. Timed records keep a state in minute: 0, 1 and 2 are accruing states and
   * 3 is stopped. Duration grows only when a record was already in the same accruing state on the
   * previous tick. Entering a state just restamps timestamp, so its first tick adds nothing.
   * Returns 0 unless a seats-7 record stops because seats became occupied.
   */
  public int updateOrderStates(int occupiedSeats, double speedDelta, double latitude, double longitude, int paymentMethod, boolean isDriverBusy, double parkingDistance, int workStatus) {
    // Status 7 with a fix on both axes switches to the location rules below. A coordinate of
    // exactly 0.0 on either axis keeps the caller's busy flag.
    if (workStatus == 7 && latitude != 0.0d && longitude != 0.0d) {
      isDriverBusy = false;
    }
    int orderSelection = 0;

    // Indexed loop. Records and orders are edited in place and written back with set() at the same
    // index, so the list sizes never change here.
    for (int o = 0; o < this.orders.size(); o++) {
      OrderInfo orderID = this.orders.get(o);
      OrderData2 orderData = orderID.details;
      orderData.parkingDistance = parkingDistance;
      long currentTime;
      long timeDelta;

      // Type 3 times records only once the order is paid. Unpaid orders just stop their seats-6
      // and seats-7 code-0 records.
      if (orderData.orderType == 3) {
        if (orderID.details.isPaid) {
          int tarMinute = getMinuteOfDay(orderID.details.endTime);
          double spentAmount = orderID.details.travelDistance;
          timeDelta = Math.abs(0L);
          currentTime = System.currentTimeMillis();
          new TimeSource();
          long lastQueueTime = orderID.details.queueTime;

          for (int i = 0; i < orderID.details.extraList.size(); i++) {
            TripRecord tmpTR = orderID.details.extraList.get(i);
            Boolean setTime = false;
            int tmpZoneID;
            if (tmpTR.bonus == 0)
              tmpZoneID = tmpTR.hour;
            else
              tmpZoneID = tmpTR.bonus;
            if ((tmpTR.code == 0 && tmpTR.seats == 3) || (tmpTR.code == 0 && tmpTR.seats == 4) || (tmpTR.code == 0 && tmpTR.seats == 8)) {
              // A priority-0 order whose createdTime is still ahead is skipped with its record
              // left as it was: no state change and no restamp.
              if (orderID.details.priority == 0 && orderID.details.createdTime > Clock.create().time) {
                continue;
              }
              // the time window may wrap around midnight
              if (tmpTR.rank < tmpTR.level && tmpTR.rank <= tarMinute && tmpTR.level >= tarMinute || tmpTR.rank >= tmpTR.level && (tmpTR.rank <= tarMinute || tmpTR.level >= tarMinute)) {
                setTime = true;
              } else
                setTime = false;

              if (setTime) {
                // When busy, location is ignored and only flag 1 counts. The bonus zone wins over
                // the hour zone, and the record is stored and skipped before the common
                // write-back.
                if (isDriverBusy) {
                  if (tmpTR.flag == 1) {
                    if (tmpTR.bonus != 0) {
                      if (tmpTR.minute == 1) {
                        currentTime = System.currentTimeMillis();
                        new TimeSource();
                        // Math.abs makes a clock that moved backwards still add a positive amount.
                        timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                        tmpTR.duration += Math.abs(timeDelta);
                      }
                      currentTime = System.currentTimeMillis();
                      new TimeSource();
                      tmpTR.timestamp = currentTime;
                      tmpTR.minute = 1;
                      orderID.details.extraList.set(i, tmpTR);
                      continue;
                    }
                    if (tmpTR.hour != 0) {
                      if (tmpTR.minute == 0) {
                        currentTime = System.currentTimeMillis();
                        new TimeSource();
                        timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                        tmpTR.duration += Math.abs(timeDelta);
                      }
                      currentTime = System.currentTimeMillis();
                      new TimeSource();
                      tmpTR.timestamp = currentTime;
                      tmpTR.minute = 0;
                      orderID.details.extraList.set(i, tmpTR);
                      continue;
                    }
                  }
                  // Busy with a flag other than 1, or with neither zone set, stops the record.
                  tmpTR.minute = 3;
                } else {
                  // With both zones set, state 2 accrues only inside the bonus zone and outside
                  // the hour zone. Being inside the hour zone stops the record and never falls
                  // through to state 0.
                  if (tmpTR.bonus != 0 && tmpTR.hour != 0) {
                    if (isPointInZone(latitude, longitude, tmpTR.bonus) && !isPointInZone(latitude, longitude, tmpTR.hour)) {
                      if (tmpTR.minute == 2) {
                        currentTime = System.currentTimeMillis();
                        new TimeSource();
                        timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                        tmpTR.duration += Math.abs(timeDelta);
                      }
                      currentTime = System.currentTimeMillis();
                      new TimeSource();
                      tmpTR.timestamp = currentTime;
                      tmpTR.minute = 2;
                    } else
                      tmpTR.minute = 3;
                  } else if (isPointInZone(latitude, longitude, tmpZoneID)) {
                    if (tmpTR.bonus != 0) {
                      if (tmpTR.minute == 1) {
                        currentTime = System.currentTimeMillis();
                        new TimeSource();
                        timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                        tmpTR.duration += Math.abs(timeDelta);
                      }
                      currentTime = System.currentTimeMillis();
                      new TimeSource();
                      tmpTR.timestamp = currentTime;
                      tmpTR.minute = 1;
                    } else
                      tmpTR.minute = 3;
                  } else if (tmpTR.hour != 0) {
                    if (tmpTR.minute == 0) {
                      currentTime = System.currentTimeMillis();
                      new TimeSource();
                      timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                      tmpTR.duration += Math.abs(timeDelta);
                    }
                    currentTime = System.currentTimeMillis();
                    new TimeSource();
                    tmpTR.timestamp = currentTime;
                    tmpTR.minute = 0;
                  } else
                    tmpTR.minute = 3;
                }
              } else
                tmpTR.minute = 3;
            } else
              tmpTR.minute = 3;
            orderID.details.extraList.set(i, tmpTR);
          }
          this.orders.set(o, orderID);
        } else {
          for (int i = 0; i < orderID.details.extraList.size(); i++) {
            TripRecord tmpTR = orderID.details.extraList.get(i);
            if (tmpTR.seats == 6 || tmpTR.seats == 7) {
              if (tmpTR.code == 0) {
                tmpTR.minute = 3;
                orderID.details.extraList.set(i, tmpTR);
              }
            }
          }
        }
      }

      // Type 2 times code-0 records of seats 5 and 9, and adds distance to code-1 records of seats
      // 2 and 3.
      if (orderID.details.orderType == 2) {
        int tarMinute = getMinuteOfDay(orderID.details.endTime);
        double spentAmount = orderID.details.travelDistance;
        currentTime = System.currentTimeMillis();
        new TimeSource();
        // Whole minutes since endTime, truncated before abs. An endTime 150,000 ms earlier gives
        // -150000 / 60000 = -2, which becomes 2.
        int minuteDelta = (int) Math.abs((currentTime - orderID.details.endTime) / 60000L);
        System.currentTimeMillis();
        new TimeSource();
        long lastQueueTime = orderID.details.queueTime;

        for (int i = 0; i < orderID.details.extraList.size(); i++) {
          TripRecord tmpTR = orderID.details.extraList.get(i);
          Boolean setTime = false;
          int tmpZoneID;
          if (tmpTR.bonus == 0)
            tmpZoneID = tmpTR.hour;
          else
            tmpZoneID = tmpTR.bonus;
          // Same zone and window rules as type 3, but with no paid check and no future-createdTime
          // skip.
          if ((tmpTR.code == 0 && tmpTR.seats == 5) || (tmpTR.code == 0 && tmpTR.seats == 9)) {
            if (tmpTR.rank < tmpTR.level && tmpTR.rank <= tarMinute && tmpTR.level >= tarMinute || tmpTR.rank >= tmpTR.level && (tmpTR.rank <= tarMinute || tmpTR.level >= tarMinute)) {
              setTime = true;
            } else
              setTime = false;
            if (setTime) {
              if (isDriverBusy) {
                if (tmpTR.flag == 1) {
                  if (tmpTR.bonus != 0) {
                    if (tmpTR.minute == 1) {
                      currentTime = System.currentTimeMillis();
                      new TimeSource();
                      timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                      tmpTR.duration += Math.abs(timeDelta);
                    }
                    currentTime = System.currentTimeMillis();
                    new TimeSource();
                    tmpTR.timestamp = currentTime;
                    tmpTR.minute = 1;
                    orderID.details.extraList.set(i, tmpTR);
                    continue;
                  }

                  if (tmpTR.hour != 0) {
                    if (tmpTR.minute == 0) {
                      currentTime = System.currentTimeMillis();
                      new TimeSource();
                      timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                      tmpTR.duration += Math.abs(timeDelta);
                    }
                    currentTime = System.currentTimeMillis();
                    new TimeSource();
                    tmpTR.timestamp = currentTime;
                    tmpTR.minute = 0;
                    orderID.details.extraList.set(i, tmpTR);
                    continue;
                  }
                }
                tmpTR.minute = 3;
              } else {
                if (tmpTR.bonus != 0 && tmpTR.hour != 0) {
                  if (isPointInZone(latitude, longitude, tmpTR.bonus) && !isPointInZone(latitude, longitude, tmpTR.hour)) {
                    if (tmpTR.minute == 2) {
                      currentTime = System.currentTimeMillis();
                      new TimeSource();
                      timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                      tmpTR.duration += Math.abs(timeDelta);
                    }
                    currentTime = System.currentTimeMillis();
                    new TimeSource();
                    tmpTR.timestamp = currentTime;
                    tmpTR.minute = 2;
                  } else
                    tmpTR.minute = 3;
                } else if (isPointInZone(latitude, longitude, tmpZoneID)) {
                  if (tmpTR.bonus != 0) {
                    if (tmpTR.minute == 1) {
                      currentTime = System.currentTimeMillis();
                      new TimeSource();
                      timeDelta = currentTime - tmpTR.timestamp;
                      tmpTR.duration += Math.abs(timeDelta);
                    }
                    currentTime = System.currentTimeMillis();
                    new TimeSource();
                    tmpTR.timestamp = currentTime;
                    tmpTR.minute = 1;
                  } else
                    tmpTR.minute = 3;
                } else if (tmpTR.hour != 0) {
                  if (tmpTR.minute == 0) {
                    currentTime = System.currentTimeMillis();
                    new TimeSource();
                    timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                    tmpTR.duration += Math.abs(timeDelta);
                  }
                  currentTime = System.currentTimeMillis();
                  new TimeSource();
                  tmpTR.timestamp = currentTime;
                  tmpTR.minute = 0;
                } else
                  tmpTR.minute = 3;
              }
            } else
              tmpTR.minute = 3;
            orderID.details.extraList.set(i, tmpTR);
            // Skips the stop at the end of the loop, so the state just chosen survives.
            continue;
          }

          // Distance is added only for payment method 1, inside the window, and once
          // longitudeDelta minutes have passed since endTime. speedDelta is added as given, so a
          // negative value lowers rate.
          if ((tmpTR.code == 1 && tmpTR.seats == 2) || (tmpTR.code == 1 && tmpTR.seats == 3)) {
            if (tmpTR.rank < tmpTR.level && tmpTR.rank <= tarMinute && tmpTR.level >= tarMinute || tmpTR.rank >= tmpTR.level && (tmpTR.rank <= tarMinute || tmpTR.level >= tarMinute)) {
              setTime = true;
            } else
              setTime = false;
            if (setTime && paymentMethod == 1) {
              if (tmpTR.bonus != 0 && tmpTR.hour != 0) {
                if (isPointInZone(latitude, longitude, tmpTR.bonus) && !isPointInZone(latitude, longitude, tmpTR.hour)) {
                  if (tmpTR.longitudeDelta <= minuteDelta)
                    tmpTR.rate = tmpTR.rate + speedDelta;
                }
              } else if (isPointInZone(latitude, longitude, tmpZoneID)) {
                if (tmpTR.bonus != 0 && tmpTR.longitudeDelta <= minuteDelta)
                  tmpTR.rate = tmpTR.rate + speedDelta;
              } else if (tmpTR.hour != 0 && tmpTR.longitudeDelta <= minuteDelta)
                tmpTR.rate = tmpTR.rate + speedDelta;
            }
          }
          // Every record not taken by the seats 5/9 branch leaves type 2 stopped, whatever its
          // kind.
          tmpTR.minute = 3;
          orderID.details.extraList.set(i, tmpTR);
        }
        orders.set(o, orderID);
      }

      // Runs for every order type after the type blocks, regardless of location or time window. It
      // only continues records already in state 0.
      for (int i = 0; i < orderID.details.extraList.size(); i++) {
        TripRecord tmpTR = orderID.details.extraList.get(i);

        if (tmpTR.seats == 6 && tmpTR.code == 0 && tmpTR.minute == 0) {
          currentTime = System.currentTimeMillis();
          new TimeSource();
          timeDelta = currentTime - tmpTR.timestamp;
          tmpTR.duration += Math.abs(timeDelta);
          currentTime = System.currentTimeMillis();
          new TimeSource();
          tmpTR.timestamp = currentTime;
          orderID.details.extraList.set(i, tmpTR);
        }

        if (tmpTR.seats == 7 && tmpTR.code == 0 && tmpTR.minute == 0) {
          // Seats-7 time accrues only while no seats are occupied. The first occupied tick stops
          // the record and restamps it.
          if (occupiedSeats == 0) {
            currentTime = System.currentTimeMillis();
            new TimeSource();
            timeDelta = currentTime - tmpTR.timestamp;
            tmpTR.duration += Math.abs(timeDelta);
            currentTime = System.currentTimeMillis();
            new TimeSource();
            tmpTR.timestamp = currentTime;
            orderID.details.extraList.set(i, tmpTR);
          } else {
            tmpTR.minute = 3;
            currentTime = System.currentTimeMillis();
            new TimeSource();
            tmpTR.timestamp = currentTime;
            orderID.details.extraList.set(i, tmpTR);
            // A negative count tells the caller which record stopped. If several stop in one call,
            // the last one in list order wins.
            orderSelection = -tmpTR.count;
          }
        }

        // Adds time plus the absolute distance, so this rate never falls.
        if (tmpTR.seats == 4 && tmpTR.code == 1 && tmpTR.minute == 0) {
          currentTime = System.currentTimeMillis();
          new TimeSource();
          timeDelta = currentTime - tmpTR.timestamp;
          tmpTR.duration += Math.abs(timeDelta);
          double dist = 0.0d;
          dist = Math.abs(speedDelta);
          tmpTR.rate = tmpTR.rate + dist;
          currentTime = System.currentTimeMillis();
          new TimeSource();
          tmpTR.timestamp = currentTime;
          orderID.details.extraList.set(i, tmpTR);
        }
      }

      if (orderID.details.orderType == 4) {
        int tarMinute = getMinuteOfDay(orderID.details.endTime);
        double spentAmount = orderID.details.travelDistance;
        currentTime = System.currentTimeMillis();
        new TimeSource();
        int minuteDelta = (int) Math.abs((currentTime - orderID.details.endTime) / 60000L);
        // The first tick starts the clock at now, so it adds 0 to either index.
        if (orderID.details.queueTime == 0L) {
          currentTime = System.currentTimeMillis();
          new TimeSource();
          orderID.details.queueTime = currentTime;
        }
        currentTime = System.currentTimeMillis();
        new TimeSource();
        timeDelta = currentTime - orderID.details.queueTime;
        // seatCount still holds last tick's value here. Time since the last tick goes to
        // groupIndex if seats were empty and to sortIndex if one seat was taken. Any other count
        // adds to neither. The int cast of the long sum wraps once the total passes 2,147,483,647
        // ms, about 24.8 days.
        if (orderID.details.seatCount == 0) {
          orderID.details.groupIndex = (int) (orderID.details.groupIndex + timeDelta);
        }
        if (orderID.details.seatCount == 1) {
          orderID.details.sortIndex = (int) (orderID.details.sortIndex + timeDelta);
        }
        // Must come after the two index updates, or the elapsed time would be filed under the new
        // seat count.
        orderID.details.seatCount = occupiedSeats;
        // The next tick's base comes from Clock, not System.currentTimeMillis.
        orderID.details.queueTime = Clock.create().time;
        // speedDelta is added raw, so a negative delta shortens travelDistance.
        orderID.details.travelDistance += speedDelta;

        for (int i = 0; i < orderID.details.extraList.size(); i++) {
          TripRecord tmpTR = orderID.details.extraList.get(i);
          // Kinds handled by the shared loop or the type 2 and 3 blocks are left untouched in type
          // 4.
          if ((tmpTR.code == 0 && tmpTR.seats == 5)
                  || (tmpTR.code == 0 && tmpTR.seats == 6)
                  || (tmpTR.code == 0 && tmpTR.seats == 7)
                  || (tmpTR.code == 0 && tmpTR.seats == 3)
                  || (tmpTR.code == 0 && tmpTR.seats == 4)
                  || (tmpTR.code == 0 && tmpTR.seats == 8)
                  || (tmpTR.code == 0 && tmpTR.seats == 9)
                  || (tmpTR.code == 1 && tmpTR.seats == 2)
                  || (tmpTR.code == 1 && tmpTR.seats == 3)
                  || (tmpTR.code == 1 && tmpTR.seats == 4))

          {
          } else {
            int tmpZoneID;
            if (tmpTR.bonus == 0)
              tmpZoneID = tmpTR.hour;
            else
              tmpZoneID = tmpTR.bonus;
            Boolean setTime = false;
            // Code 0 uses the same zone rules as above, except that busy with a flag other than 1
            // stops the record at once.
            if (tmpTR.code == 0) {
              if (tmpTR.rank < tmpTR.level && tmpTR.rank <= tarMinute && tmpTR.level >= tarMinute || tmpTR.rank >= tmpTR.level && (tmpTR.rank <= tarMinute || tmpTR.level >= tarMinute)) {
                setTime = true;
              }
              if (setTime) {
                if (isDriverBusy) {

                  if (tmpTR.flag == 1) {
                    if (tmpTR.bonus != 0) {
                      if (tmpTR.minute == 1) {
                        currentTime = System.currentTimeMillis();
                        new TimeSource();
                        timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                        // Seats 1 with payment 0 and seats 2 with payment 1 still restamp, but
                        // they accrue nothing.
                        if (tmpTR.code == 0 && tmpTR.seats == 1 && paymentMethod == 0) {
                          timeDelta = 0L;
                        }
                        if (tmpTR.code == 0 && tmpTR.seats == 2 && paymentMethod == 1) {
                          timeDelta = 0L;
                        }
                        tmpTR.duration += Math.abs(timeDelta);
                      }
                      currentTime = System.currentTimeMillis();
                      new TimeSource();
                      tmpTR.timestamp = currentTime;
                      tmpTR.minute = 1;
                    } else if (tmpTR.hour != 0) {
                      if (tmpTR.minute == 0) {
                        currentTime = System.currentTimeMillis();
                        new TimeSource();
                        timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                        if (tmpTR.code == 0 && tmpTR.seats == 1 && paymentMethod == 0) {
                          timeDelta = 0L;
                        }
                        if (tmpTR.code == 0 && tmpTR.seats == 2 && paymentMethod == 1) {
                          timeDelta = 0L;
                        }
                        tmpTR.duration += Math.abs(timeDelta);
                      }
                      currentTime = System.currentTimeMillis();
                      new TimeSource();
                      tmpTR.timestamp = currentTime;
                      tmpTR.minute = 0;
                    } else
                      tmpTR.minute = 3;
                  } else
                    tmpTR.minute = 3;
                } else {
                  if (tmpTR.bonus != 0 && tmpTR.hour != 0) {
                    if (isPointInZone(latitude, longitude, tmpTR.bonus) && !isPointInZone(latitude, longitude, tmpTR.hour)) {
                      if (tmpTR.minute == 2) {
                        currentTime = System.currentTimeMillis();
                        new TimeSource();
                        timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                        if (tmpTR.code == 0 && tmpTR.seats == 1 && paymentMethod == 0)
                        {
                          timeDelta = 0L;
                        }
                        if (tmpTR.code == 0 && tmpTR.seats == 2 && paymentMethod == 1)
                        {
                          timeDelta = 0L;
                        }
                        tmpTR.duration += Math.abs(timeDelta);
                      }
                      currentTime = System.currentTimeMillis();
                      new TimeSource();
                      tmpTR.timestamp = currentTime;
                      tmpTR.minute = 2;
                    } else
                      tmpTR.minute = 3;
                  } else if (isPointInZone(latitude, longitude, tmpZoneID)) {
                    if (tmpTR.bonus != 0) {
                      if (tmpTR.minute == 1) {
                        currentTime = System.currentTimeMillis();
                        new TimeSource();
                        timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                        if (tmpTR.code == 0 && tmpTR.seats == 1 && paymentMethod == 0) {
                          timeDelta = 0L;
                        }
                        if (tmpTR.code == 0 && tmpTR.seats == 2 && paymentMethod == 1) {
                          timeDelta = 0L;
                        }
                        tmpTR.duration += Math.abs(timeDelta);
                      }
                      currentTime = System.currentTimeMillis();
                      new TimeSource();
                      tmpTR.timestamp = currentTime;
                      tmpTR.minute = 1;
                    } else
                      tmpTR.minute = 3;
                  } else if (tmpTR.hour != 0) {
                    if (tmpTR.minute == 0) {
                      currentTime = System.currentTimeMillis();
                      new TimeSource();
                      timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                      if (tmpTR.code == 0 && tmpTR.seats == 1 && paymentMethod == 0) {
                        timeDelta = 0L;
                      }
                      if (tmpTR.code == 0 && tmpTR.seats == 2 && paymentMethod == 1) {
                        timeDelta = 0L;
                      }
                      tmpTR.duration += Math.abs(timeDelta);
                    }
                    currentTime = System.currentTimeMillis();
                    new TimeSource();
                    tmpTR.timestamp = currentTime;
                    tmpTR.minute = 0;
                  } else
                    tmpTR.minute = 3;
                }
                orderID.details.extraList.set(i, tmpTR);
                // Reached only inside the window. A code-0 record outside it falls through to the
                // stop below.
                continue;
              }
            }
            if (tmpTR.code == 1) {
              if (tmpTR.rank < tmpTR.level && tmpTR.rank <= tarMinute && tmpTR.level >= tarMinute || tmpTR.rank >= tmpTR.level && (tmpTR.rank <= tarMinute || tmpTR.level >= tarMinute)) {
                setTime = true;
              } else
                setTime = false;
              if (setTime && paymentMethod == 1) {
                if (tmpTR.bonus != 0 && tmpTR.hour != 0) {
                  if (isPointInZone(latitude, longitude, tmpTR.bonus) && !isPointInZone(latitude, longitude, tmpTR.hour)) {
                    if (tmpTR.longitudeDelta <= minuteDelta)
                      tmpTR.rate = tmpTR.rate + speedDelta;
                  }
                } else if (isPointInZone(latitude, longitude, tmpZoneID)) {
                  if (tmpTR.bonus != 0 && tmpTR.longitudeDelta <= minuteDelta)
                    tmpTR.rate = tmpTR.rate + speedDelta;
                } else if (tmpTR.hour != 0 && tmpTR.longitudeDelta <= minuteDelta)
                  tmpTR.rate = tmpTR.rate + speedDelta;
              }
            }

            // Code 2 follows the code-1 distance rule without the time window.
            if (tmpTR.code == 2 && paymentMethod == 1) {
              if (tmpTR.bonus != 0 && tmpTR.hour != 0) {
                if (isPointInZone(latitude, longitude, tmpTR.bonus) && !isPointInZone(latitude, longitude, tmpTR.hour)) {
                  if (tmpTR.longitudeDelta <= minuteDelta) {
                    tmpTR.rate = tmpTR.rate + speedDelta;
                  }
                }
              } else if (isPointInZone(latitude, longitude, tmpZoneID)) {
                if (tmpTR.bonus != 0 && tmpTR.longitudeDelta <= minuteDelta) {
                  // Logs the rate before the increment.
                  Log.d("iTaxi_TMess", "IN dist:" + String.valueOf(tmpTR.rate) + " Zone_ID:" + String.valueOf(tmpTR.bonus));
                  tmpTR.rate = tmpTR.rate + speedDelta;
                }
              } else if (tmpTR.hour != 0 && tmpTR.longitudeDelta <= minuteDelta) {
                tmpTR.rate = tmpTR.rate + speedDelta;
              }
            }
            // Code 1, code 2 and any other code leave each tick stopped, so only code 0 ever
            // carries a running state in type 4.
            tmpTR.minute = 3;
            orderID.details.extraList.set(i, tmpTR);
          }
        }
        orders.set(o, orderID);
      }
    }
    return orderSelection;
  }
}
