package solrato.iTaxi.driver;

import android.content.Context;

import solrato.iTaxi.R;
import app.taxi.AccountInfo;
import app.taxi.AppConfig;
import app.taxi.Clock;
import model.ExtraCharge;
import app.taxi.OrderData;
import app.taxi.OrderDatabase;
import app.taxi.OrderInfo;
import app.taxi.ServiceItem;
import app.taxi.TariffInfo;
import app.taxi.TimeoutCalculator;
import app.taxi.TripRecord;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * OrderManager keeps the loaded orders and tariff data and builds a receipt for one order at a
 * time. context must be set before buildReceipt is called, because every printed label is read
 * from its resources.
 */
public class OrderManager{
    // цена по пробегу в группе тарифа
    public class DistMoney {
        /**
         * Only entries with flagActive 0 are charged. runStart and minuteStart are kilometres and
         * minutes that must be reached first, with 0 meaning no threshold. runLen caps the charged
         * kilometres, marginRoundId rounds them, and a non-zero marginRoundMoneyId rounds the
         * money.
         */
        public String name;
        public int id;
        public double money;
        public int startMinute;
        public int endMinute;
        public long startTime;
        public long endTime;
        public int flagActive;
        public double minuteStart;
        public double runLen;
        public double runStart;
        public int paramStartOnlyZone;
        public int highBound;
        public int isNight;
        public int marginRoundId;
        public int marginRoundMoneyId;
    }
    // цена по времени в группе тарифа
    public class TimeMoney {
        /**
         * amount is the free part subtracted from the source minutes, minuteLen caps the billed
         * minutes and minuteCost is the price per minute. flagActive picks which minutes are
         * billed.
         */
        public String name;
        public int id;
        public double minuteCost;
        public double amount;
        public int startMinute;
        public int endMinute;
        public long startTime;
        public long endTime;
        public int flagActive;
        public double minuteLen;
        public int level;
        public int closed;
        public int blocked;
        public int marginRoundId;
        public int marginRoundMoneyId;
    }
    // оборудование и программы в группе тарифа
    public class OptEquip {
        public int fromMinute;
        public int endIndex;
        public int sope;
        /**
         * items holds the entries matched by id against the order's history.
         */
        public ArrayList<TariffInfo> items;
    }
    // фиксированные суммы по времени в группе тарифа
    public class FixMoney {
        /**
         * flagActive 0 adds amount once, 1 makes amount a minimum total, and 2 adds amount percent
         * when typePayId equals the order's clientId.
         */
        public String name;
        public double amount;
        public int flagActive;
        public int startMinute;
        public int endMinute;
        public long startTime;
        public long endTime;
        public int typePayId = 0;
    }
    // класс тариф
    public class Tariff {
        /**
         * fixMoneys must not be null, because buildReceipt iterates it directly.
         */
        public ArrayList<FixMoney> fixMoneys;
        public ArrayList<TimeMoney> timeMoneys;
        public ArrayList<DistMoney> distMoneys;
        public ArrayList<ZoneCost> zoneCosts;
        public ArrayList<ServiceItem> payments;
        public String code = "0";
        public String name = "";
        public int isBoard = 0;
        public int count = 0;// бесплатные минуты ожидания при priority == 1
        public int count2 = 0;// бесплатные минуты ожидания в остальных случаях
        public ArrayList<OptEquip> zoneList = new ArrayList<>();
        public int marginRoundId = 0;// тип округления итоговой суммы
        public String co = "";
    }

    public long lastUpdate;
    // массив заказов
    public ArrayList<OrderInfo> orders = new ArrayList<>();
    public ArrayList<Object> tariffs = new ArrayList<>();
    public ArrayList<Object> controlZones = new ArrayList<>();
    public ArrayList<Object> marginRounds = new ArrayList<>();
    public ArrayList<Object> bonuses = new ArrayList<>();
    public ArrayList<Object> history = new ArrayList<>();
    public ArrayList<Object> archive;
    public OrderDatabase database;
    public Context context;
    public String buttonStyle;
    public String currentPhone;
    public String buttonCaption;
    // счетчик перебора элементов тарифа
    public int itemCount;

    // формирует расчет стоимости заказа orderId
    public OrderData buildReceipt(String orderId){
        // This builds the receipt text in address and the token string in code for one order. A
        // finished order returns its stored record, and an unknown id returns a total of 0.
        OrderData data = new OrderData();
        // Tokens are appended as KEY=value| after this version tag, in the same order the charges
        // are applied.
        data.code = "VER=004|";
        data.address = "";
        data.token = "";
        data.comment = "";

        System.currentTimeMillis();
        new TimeoutCalculator();
        System.currentTimeMillis();
        new TimeoutCalculator();
        System.currentTimeMillis();
        new TimeoutCalculator();
        System.currentTimeMillis();
        new TimeoutCalculator();
        // This is a linear search by orderId, and the first match is used.
        int pos = 0;
        double amount;

        while (true) {
            if (pos >= this.orders.size()) {
                amount = 0.0;
                break;
            }
            OrderInfo e = this.orders.get(pos);
            if(!e.details.orderId.equals(orderId)){
                pos++;
                continue;
            }
            // если у нас имеется оконченный заказ то просто выдать запись
            if(e.status != null){
                // A finished order returns its stored record without recalculation.
                return e.status;
            }
            String orderNote = e.details.orderNote;
            int maxFareIndex = e.details.pointIndex;
            amount = e.details.initialMargin;
            boolean isManager = e.details.paid;
            long begin = e.details.createdTime;
            long startTime = e.details.startTime;
            int priority = e.details.priority;
            long endTime;
            // For typeId 4 the stored end time is used; any other type measures up to now.
            if (e.details.typeId == 4) {
                endTime = e.details.endTime;
            } else {
                endTime = System.currentTimeMillis();
                new TimeoutCalculator();
            }
            long callbackTime = e.details.updatedTime;
            // Both values are scaled down by 1000 and later divided by 60 for minutes, so 180000
            // becomes 180 and then 3.
            int groupIndex = e.details.groupIndex / 1000;
            int sortIndex = e.details.sortIndex / 1000;
            double fare = e.details.fare;
            String comment = e.details.comment;

            // fare is divided by 1000 and reported as kilometres, so 12345 gives 12.345.
            double distance = fare / 1000.0;
            data.price = distance;
            data.state = e.details.orderNote;
            data.count = e.details.clientId;
            data.driverName = e.details.statusText;
            data.longitude = e.details.surcharge;
            data.seats = e.details.groupIndex;
            data.latitude = e.details.fare;
            data.code = data.code + "DIST=" + roundTo3(distance) + "|";
            data.code = data.code + "TSTOP=" + e.details.groupIndex / 1000 + "|";
            data.code = data.code + "TMOVE=" + e.details.sortIndex / 1000 + "|";
            // получаем сам тариф
            Tariff tariff = this.findGroupById(orderNote);

            // Without a matching tariff an empty one is used: every rate list is empty and count,
            // count2 and marginRoundId stay 0.
            if (tariff == null) {
                tariff = new Tariff();
                tariff.fixMoneys = new ArrayList<>();
                tariff.timeMoneys = new ArrayList<>();
                tariff.distMoneys = new ArrayList<>();
                tariff.zoneList = new ArrayList<>();
                tariff.payments = new ArrayList<>();
                tariff.zoneCosts = new ArrayList<>();
            }

            data.label = tariff.co;
            // The label is read as class/mode/minimum/included/rate/free wait/wait rate, with an
            // optional eighth part. Modes m and k need at least seven parts or indexing throws;
            // any other non-empty label needs at least three.
            String[] lb = e.details.label.split("/");
            if (e.details.label.equals("")) {
                data.token = tariff.name;
            } else {
                data.token = e.details.label;
                // Unknown class letters add no line.
                if (lb[0].equals("c")) data.address += "Класс машины: комфорт\r";
                if (lb[0].equals("b")) data.address += "Класс машины: бизнес\r";
                if (lb[0].equals("u")) data.address += "Класс машины: универсал\r";
                if (lb[0].equals("e")) data.address += "Класс машины: эконом\r";
                if (lb[0].equals("v")) data.address += "Класс машины: минивен\r";
                if (lb[0].equals("a")) data.address += "Класс машины: микроавтобус\r";
                if(lb[1].equals("m")) {// поминутный расчет заказа
                    data.address += "Поминутный расчет заказа\r";
                    data.address += "Минималка : " + lb[2] +" "+ this.context.getResources().getString(R.string.currency) + "\r";
                    data.address = data.address+"Включено : " + lb[3] +" мин\r";
                    data.address = data.address+"Стоимость минуты " + lb[4] +" "+ this.context.getResources().getString(R.string.currency) + "\r";
                    data.address = data.address+lb[5] +" мин бесплатного ожидания\r";
                    data.address = data.address+lb[6] +" р/мин платное ожидания\r";
                    // The eighth part is only printed; no step below charges it.
                    if (lb.length == 8) {
                        data.address +=lb[7]  +" р/км за городом\r";
                    }
                }
                else if(lb[1].equals("k")){  // расчет по пробегу
                    data.address += "Расчет заказа по пробегу\r";
                    data.address+="Минималка : " + lb[2] +" "+ this.context.getResources().getString(R.string.currency) + "\r";
                    data.address+="Включено : " + lb[3] +" км.\r";
                    data.address+="Стоимость километра " + lb[4] + "\r";
                    data.address +=lb[5] +" мин бесплатного ожидания\r";
                    data.address+=lb[6] +" р/мин платное ожидания\r";
                    if (lb.length == 8) {
                        data.address+=lb[7]  +" р/км за городом\r";
                    }
                }else{
                    data.address+="Фикс. стоимость:" +lb[2] +" "+ this.context.getResources().getString(R.string.currency)+"\r";
                }
            }

            int freeMinutes;
            // Priority 1 takes free minutes from count and measures waiting from startTime instead
            // of createdTime.
            if (priority == 1) {
                freeMinutes = tariff.count;
                begin = startTime;
            }
            else {
                freeMinutes = tariff.count2;
            }

            long waitTime;
            // When isManager is set, waiting runs up to endTime from callbackTime if that is at or
            // after begin, otherwise from begin.
            if(isManager) {
                if (callbackTime >= begin) {
                    waitTime = endTime - callbackTime;
                } else {
                    waitTime = endTime - begin;
                }
            }else if(startTime >= begin || endTime < begin){
                waitTime = 0L;
            }else{
                waitTime = endTime - begin;
            }

            // Milliseconds become whole minutes by truncation, so 150000 gives 2; negative waits
            // count as 0.
            int waited = (int) (waitTime / 60000L);
            if(waited<0){
                waited = 0;
            }
            int paidWait;
            // Example: 12 minutes waited with 5 free gives 7 paid.
            if (waited <= freeMinutes) {
                paidWait = 0;
            } else {
                paidWait = waited - freeMinutes; // платное ожидание с учетом бесплатного ожидания
            }

            data.comment = getOptionByOrder(orderId);

            getMinuteOfDay(endTime);
            // All tariff lookups below use the minute of day of begin.
            int minctrl = this.getMinuteOfDay(begin);
            data.address += this.context.getResources().getString(R.string.AccordingToTariff)+" \"";
            data.address += data.token+"\""+"\r";
            // Only priority 0 prints the actual feed time.
            if (priority == 0)// предварительный заказ
                data.address += this.context.getResources().getString(R.string.feed)+" : " + new SimpleDateFormat("dd.MM.yy HH:mm", Locale.ENGLISH).format(Long.valueOf(begin)) + "\r";
            else {
                data.address += this.context.getResources().getString(R.string.feed);
                data.address +=" : '" + this.context.getResources().getString(R.string.nearest)+"'\r";
            }
            data.address += this.context.getResources().getString(R.string.At_Address) + "    : " + new SimpleDateFormat("dd.MM.yy HH:mm", Locale.ENGLISH).format(Long.valueOf(startTime)) + "\r";
            if(callbackTime >0L) {
                data.address += this.context.getResources().getString(R.string.CallBack) + "      : " + new SimpleDateFormat("dd.MM.yy HH:mm", Locale.ENGLISH).format(Long.valueOf(callbackTime)) + "\r";
            }
            data.address += this.context.getResources().getString(R.string.StartNTheme) + "      : " + new SimpleDateFormat("dd.MM.yy HH:mm", Locale.ENGLISH).format(Long.valueOf(endTime)) + "\r";

            // The end line prints the current time, not endTime.
            data.address += this.context.getResources().getString(R.string.EndNTheme) + " : " + new SimpleDateFormat("dd.MM.yy HH:mm", Locale.ENGLISH).format(new Date()) + "\r";
            data.address +=this.context.getResources().getString(R.string.Waiting_for_the_client)+"   : " + paidWait + " " + this.context.getResources().getString(R.string.minute) + "\r";

            // длительность заказа в минутах
            int drivingOrderTime = (int) ((Clock.create().ticks - endTime) / 60000L);
            if (drivingOrderTime < 0) drivingOrderTime = 0;
            // The lookup gets the same tariff and minute on every call, and only itemCount changes
            // between calls. Resetting it to 0 is what restarts the scan for each list.
            itemCount = 0;

            // Segments of type 4 add no money here. The paid wait above each segment's free
            // amount, capped at minuteLen, is added to drivingOrderTime so it is billed later as
            // trip minutes. Example: paidWait 10, amount 3 and minuteLen 5 give 5 extra minutes.
            TimeMoney tfm = findFreeSegmentByType(tariff, minctrl, 4);

            while (tfm != null) {
                if (tfm.amount < paidWait) {
                    double extraWait = paidWait - tfm.amount;
                    if (extraWait > tfm.minuteLen)
                        extraWait = tfm.minuteLen;

                    data.code = (data.code + "MDTI=" + tfm.id + "=" + extraWait + "|");
                    // The cast truncates, so a fractional extraWait adds only its whole minutes.
                    drivingOrderTime = (int) (drivingOrderTime + extraWait);
                    data.address+="+" +extraWait+" " + this.context.getResources().getString(R.string.min_of_the_time_out)+"\r";
                }
                itemCount++;
                tfm = findFreeSegmentByType(tariff, minctrl, 4);
            }

            String checkBalance = "";
            for(int m=0; m<  e.details.extraList.size(); m++){
                TripRecord extra = (TripRecord) e.details.extraList.get(m);
                // Only code 0 records with seats 4 and a positive duration are folded into
                // drivingOrderTime here. The zone loop below skips seats 4 records, so they are
                // not charged a second time as zone time.
                if(extra.code == 0 && extra.seats == 4 && extra.duration >0L){
                    // Duration in ms becomes whole minutes, is rounded by the record's mode and is
                    // truncated again. Records whose free minutes cover the whole time add
                    // nothing, and the rest are capped at latitudeDelta.
                    double totalTime = (int) roundPrice((int) (extra.duration/ 60000L), extra.mode);
                    double freeTime = extra.freeAmount;
                    if(freeTime >= totalTime) continue;
                    double extraTime = totalTime - freeTime;
                    if(extra.bonus !=0) {
                        checkBalance += " в '" + this.getZoneName(extra.bonus) + "' ";
                    }
                    if(extra.hour !=0){
                        checkBalance += " не в '" + this.getZoneName(extra.hour)+"' ";
                    }

                    String zoneLine = checkBalance + "\r";

                    if(extraTime> extra.latitudeDelta) extraTime = extra.latitudeDelta;
                    data.code = data.code + "MDTI=" + extra.count + "=" + extraTime + "|";
                    double durationOrderTime = drivingOrderTime + extraTime;
                    checkBalance =zoneLine+ "Время заказа :"+drivingOrderTime+" + "+extraTime+" время ожидания ="+durationOrderTime+" мин."+"\r";
                    drivingOrderTime = (int) durationOrderTime;
                    data.address = data.address+checkBalance;
                }
            }

            data.address = data.address+this.context.getResources().getString(R.string.duration)+"   : " + drivingOrderTime + " " + this.context.getResources().getString(R.string.minute) + "\r";
            double initialMargin;
            // Values up to 0.001 are treated as no initial margin.
            if (amount > 0.001) {
                data.address +=this.context.getResources().getString(R.string.Initial_margin)+ " : " + roundTo2(amount) + " " + this.context.getResources().getString(R.string.currency) +"\r";
                initialMargin = amount;
            } else {
                initialMargin = 0.0;
            }

            // сумма по строке тарифа из заказа
            if (!e.details.label.equals("")) {
                // In per-minute mode, lb[3] to lb[6] must be whole numbers and lb[2] may have a
                // fraction. Example: "e/m/300/10/15/5/8" with paidWait 7 and drivingOrderTime 25
                // gives 300 + (7-5)*8 + (25-10)*15 = 541. paidWait already had the tariff's free
                // minutes removed, and lb[5] is removed again.
                if (lb[1].equals("m")) {
                    amount =Float.parseFloat(lb[2]);
                    if (paidWait>=Integer.parseInt(lb[5])) {
                        amount =  amount + ((paidWait-Integer.parseInt(lb[5])) * Integer.parseInt(lb[6]));
                        data.address+="Платное ожидание : " + (paidWait-Integer.parseInt(lb[5])) +" мин\r";
                    }
                    if (drivingOrderTime >= Integer.parseInt(lb[3])) {
                        int paidTime = drivingOrderTime-Integer.parseInt(lb[3]);
                        amount =  amount + (Integer.parseInt(lb[4]) * paidTime);
                        data.address+="Платное время : " + (drivingOrderTime-Integer.parseInt(lb[3])) +" мин\r";
                    }

                } else if (lb[1].equals("k")) {
                    amount =Float.parseFloat(lb[2]);
                    if (paidWait>=Integer.parseInt(lb[5])) {
                        int paidTime = paidWait-Integer.parseInt(lb[5]);
                        amount =  amount + (Integer.parseInt(lb[6]) * paidTime);
                        data.address+="Платное ожидание : " + (paidWait-Integer.parseInt(lb[5])) +" мин\r";
                    }
                    // In mileage mode, kilometres over lb[3] are charged at lb[4]. Example: a
                    // minimum of 300, 10 km included, 20 per km and 12.5 km driven give 300 +
                    // 2.5*20 = 350.
                    if (distance >= Integer.parseInt(lb[3])) {
                        amount =  amount + ((distance-Integer.parseInt(lb[3])) * Integer.parseInt(lb[4]));
                        data.address+="Платный пробег : " + (drivingOrderTime-Integer.parseInt(lb[3])) +" мин\r";
                    }
                } else {
                    amount =Float.parseFloat(lb[2]);
                }
                maxFareIndex = 1;
            }

            // Only pointIndex 0 with an empty label runs the tariff tables. Any other value keeps
            // amount as it stands, either the label price or the initial margin, and only notes
            // the manager calculation.
            if (maxFareIndex == 0) {
                itemCount = 0;

                FixMoney fm = findLegAt(tariff, minctrl);

                while (fm != null) {
                    if (fm.flagActive == 0) {
                        amount = amount + fm.amount;
                        data.address+=fm.name + " : " + fm.amount + " " + this.context.getResources().getString(R.string.currency) + ". [" + new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Long.valueOf(fm.startTime)) + "-" + new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Long.valueOf(fm.endTime)) +"]\r";
                    }
                    itemCount++;
                    fm = findLegAt(tariff, minctrl);
                }

                itemCount = 0;
                getMinuteOfDay(endTime);

                TimeMoney tm2 = findFreeSegment(tariff, minctrl);

                // For every time rate, the billed minutes are source minutes minus amount, capped
                // at minuteLen, rounded by marginRoundId and truncated to int. The money is
                // rounded by marginRoundMoneyId unless that is 0. flagActive picks the source: 0
                // trip minutes, 1 sortIndex, 2 groupIndex, 3 and 8 paid wait, 10 time since
                // pickup; other values charge nothing. Example: 25 trip minutes, amount 5,
                // minuteLen 10 and cost 12 give 10 minutes and 120.
                while (tm2 != null) {

                    if (tm2.flagActive == 0) {
                        if(tm2.amount < drivingOrderTime) {
                            double d1 = drivingOrderTime - tm2.amount;
                            if (d1 > tm2.minuteLen)
                                d1 = tm2.minuteLen;
                            d1 = (int) roundPrice(d1, tm2.marginRoundId);
                            data.code = (data.code + "MDTI=" + tm2.id + "=" + d1 + "|");
                            if (tm2.marginRoundMoneyId == 0) {
                                amount = amount + (tm2.minuteCost * d1);
                                data.address+="'"+tm2.name+"': " + roundTo2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + " [" + roundTo2(tm2.minuteCost) + "" + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            } else {
                                amount = amount + roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId);
                                data.address+="'"+tm2.name+"': " + roundTo2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + ". -> "+roundTo2(roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId))+" " + this.context.getResources().getString(R.string.currency) + "[" + roundTo2(tm2.minuteCost) + "" + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            }
                        }
                    }

                    if (tm2.flagActive == 1) {
                        // Integer division before widening gives whole minutes, so 150 becomes 2.
                        double sortMinutes = sortIndex / 60;
                        if(tm2.amount < sortMinutes) {
                            double d1 = sortMinutes - tm2.amount;
                            if (d1 > tm2.minuteLen)
                                d1 = tm2.minuteLen;
                            d1 = (int) roundPrice(d1, tm2.marginRoundId);
                            data.code = (data.code + "MDTI=" + tm2.id + "=" + d1 + "|");
                            if (tm2.marginRoundMoneyId == 0) {
                                data.address+="'"+tm2.name+"': " + roundTo2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + ".[" + roundTo2(tm2.minuteCost) + "" + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                                amount = amount + (tm2.minuteCost * d1);
                            } else {
                                amount = roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId) + amount;
                                data.address+="'"+tm2.name+"': " + roundTo2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + " -> "+roundTo2(roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId))+" " + this.context.getResources().getString(R.string.currency) + "[" + roundTo2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            }
                        }
                    }

                    if (tm2.flagActive == 2) {
                        double groupMinutes = groupIndex / 60;
                        if(tm2.amount < groupMinutes) {
                            double d1 = groupMinutes - tm2.amount;
                            if (d1 > tm2.minuteLen)
                                d1 = tm2.minuteLen;
                            d1 = (int) roundPrice(d1, tm2.marginRoundId);
                            data.code = (data.code + "MDTI=" + tm2.id + "=" + d1 + "|");
                            if (tm2.marginRoundMoneyId == 0) {
                                amount = tm2.minuteCost * d1 + amount;
                                data.address+="'"+tm2.name+"': " + roundTo2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + "[" + roundTo2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            } else {
                                amount = roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId) + amount;
                                data.address+="'"+tm2.name+"': " + roundTo2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + " -> "+roundTo2(roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId))+" " + this.context.getResources().getString(R.string.currency) + "[" + roundTo2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            }
                        }
                    }

                    if (tm2.flagActive == 3) {
                        if(tm2.amount < paidWait) {
                            double d1 = paidWait - tm2.amount;
                            if (d1 > tm2.minuteLen)
                                d1 = tm2.minuteLen;
                            d1 = (int) roundPrice(d1, tm2.marginRoundId);
                            data.code = (data.code + "MDTI=" + tm2.id + "=" + d1 + "|");
                            if (tm2.marginRoundMoneyId == 0) {
                                amount = amount + (tm2.minuteCost * d1);
                                data.address+="'"+tm2.name+"'" + roundTo2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + "[" + roundTo2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            } else {
                                amount = amount + roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId);
                                data.address+="'"+tm2.name+"': " + roundTo2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + " -> "+roundTo2(roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId))+" " + this.context.getResources().getString(R.string.currency) + "[" + roundTo2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            }
                        }
                    }
                    // платное ожидание
                    if (tm2.flagActive == 8) {
                        if(tm2.amount < paidWait) {
                            double d1 = paidWait - tm2.amount;
                            if (d1 > tm2.minuteLen)
                                d1 = tm2.minuteLen;
                            d1 = (int) roundPrice(d1, tm2.marginRoundId);
                            data.code = (data.code + "MDTI=" + tm2.id + "=" + d1 + "|");
                            if (tm2.marginRoundMoneyId == 0) {
                                amount =  amount + (tm2.minuteCost * d1);
                                data.address+="'"+tm2.name+"': " + roundTo2(tm2.minuteCost * d1) +  " " + this.context.getResources().getString(R.string.currency) + "[" + roundTo2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            } else {
                                amount = roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId) + amount;
                                data.address+="'"+tm2.name+"': " + roundTo2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + " -> "+roundTo2(roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId))+" "+this.context.getResources().getString(R.string.currency) + "[" + roundTo2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            }
                        }
                    }

                    // время от подачи до конца поездки
                    if (tm2.flagActive == 10) {
                        long stop = e.details.endTime;
                        int typeId = e.details.typeId;
                        int remainsOn;

                        // Only typeId 3, 9, 4 and 1 are billed. Type 4 uses the stored endTime,
                        // and the others run to the current tick count. The count starts at
                        // startTime when that is later than createdTime. Example: created 10:00,
                        // started 10:05 and stopped 10:35 give 30 minutes.
                        if(typeId == 3 || typeId == 9 || typeId == 4 || typeId == 1){
                            if(typeId != 4){
                                stop = Clock.create().ticks;
                            }
                            long created = e.details.createdTime;
                            if(created < stop){
                                long started = e.details.startTime;
                                remainsOn = (int) ((created < started ? stop - started : stop - created) / 60000L);
                            }else{
                                remainsOn = 0;
                            }
                        }else{
                            remainsOn = 0;
                        }

                        if(tm2.amount < remainsOn) {
                            double d1 = remainsOn - tm2.amount;
                            if (d1 > tm2.minuteLen)
                                d1 = tm2.minuteLen;
                            d1 = (int) roundPrice(d1, tm2.marginRoundId);
                            data.code = (data.code + "MDTI=" + tm2.id + "=" + d1 + "|");
                            if (tm2.marginRoundMoneyId == 0) {
                                amount = tm2.minuteCost * d1 + amount;
                                data.address+="'"+tm2.name+"': " + roundTo2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency)+ "[" + roundTo2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            } else {
                                amount = roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId) + amount;
                                data.address+="'"+tm2.name+"': " + roundTo2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + " -> "+roundTo2(roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId))+" "+this.context.getResources().getString(R.string.currency) + "[" + roundTo2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            }
                        }
                    }

                    itemCount++;
                    tm2 = findFreeSegment(tariff, minctrl);
                }

                itemCount = 0;
                // итоговая дистанция
                getMinuteOfDay(endTime);

                DistMoney dmf = findRateForDistance(tariff, minctrl);

                while (dmf != null) {

                    if (dmf.flagActive == 0) {
                        // Zero thresholds always pass; otherwise both the runStart kilometres and
                        // the minuteStart minutes must be reached. The charged kilometres are the
                        // distance past runStart, capped at runLen. Example: 12.345 km with
                        // runStart 5 and runLen 5 gives 5 km. Only flagActive 0 is charged.
                        if ((dmf.runStart == 0.0 && dmf.minuteStart == 0.0) || (dmf.runStart <= distance && dmf.minuteStart == 0.0) || (dmf.runStart == 0.0 && dmf.minuteStart <= drivingOrderTime) || (dmf.runStart <= distance && dmf.minuteStart <= drivingOrderTime)) {
                            double d1 = roundTo3(distance) - dmf.runStart;
                            if (d1 > dmf.runLen)
                                d1 = dmf.runLen;
                            d1 = roundPrice(d1, dmf.marginRoundId);
                            data.code = (data.code + "MDTI=" + dmf.id + "=" + d1 + "|");

                            if (dmf.marginRoundMoneyId == 0) {
                                amount = dmf.money * d1 + amount;
                                data.address += "Пробег: " + roundTo2(dmf.money * d1) + this.context.getResources().getString(R.string.currency)+" ["+roundTo2(dmf.money)+this.context.getResources().getString(R.string.currency)+"*" + d1 + "км.][" + roundTo2(dmf.runStart) + "к," + dmf.minuteStart + "м," + roundTo2(dmf.runLen) + "к]\r";
                            } else {
                                amount = roundPrice(dmf.money * d1, dmf.marginRoundMoneyId) + amount;
                                data.address+= "Пробег: " + roundTo2(dmf.money * d1) + this.context.getResources().getString(R.string.currency)+" -> "+roundTo2(roundPrice(dmf.money * d1, dmf.marginRoundMoneyId)) + this.context.getResources().getString(R.string.currency)+" ["+roundTo2(dmf.money)+this.context.getResources().getString(R.string.currency)+"*" + d1 + "км.][" + roundTo2(dmf.runStart) + "к," + dmf.minuteStart + "м," + roundTo2(dmf.runLen) + "к]\r";
                            }
                        }
                    }
                    itemCount++;

                    dmf = findRateForDistance(tariff, minctrl);
                }

                // доплаты по зонам: 0 - по времени, 1 - по пробегу, 2 - зонная наценка
                TripRecord mdtizone = null;
                double maxZonePrice = 0.0;
                for (int km = 0; km < e.details.extraList.size(); km++) {
                    TripRecord mdti = (TripRecord) e.details.extraList.get(km);
                    if(mdti.code == 0) {
                        if(mdti.seats == 4) continue;
                        String zoneText = "По времени ";
                        if(mdti.duration >0L){
                            int zoneId = mdti.bonus;
                            if(zoneId !=0) {
                                zoneText = "По времени " + " в '" + this.getZoneName(mdti.bonus) + "' ";
                            }else zoneId = 0;
                            int notZoneId = mdti.hour;
                            if(notZoneId !=0){
                                zoneText = zoneText + " не в '" + this.getZoneName(mdti.hour)+"' ";
                                // If a not-in zone is set, its id replaces the in-zone id in the
                                // MDTI token.
                                zoneId = notZoneId;
                            }
                            String zoneLine = zoneText + "\r";

                            // Duration is cut to whole minutes before the free minutes are
                            // subtracted. The remainder is rounded by mode, truncated, capped at
                            // latitudeDelta and priced at mdti.distance per minute.
                            double extraTime = (int) (mdti.duration / 60000L);
                            double freeTime = mdti.freeAmount;
                            if(freeTime >= extraTime) continue;
                            extraTime = (int) roundPrice(extraTime - freeTime, mdti.mode);
                            if(extraTime> mdti.latitudeDelta) extraTime = mdti.latitudeDelta;
                            data.code = (data.code + "MDTI=" + mdti.count + "=" + extraTime + "=" + zoneId + "|");
                            checkBalance = zoneLine + roundTo2(mdti.distance * extraTime) + this.context.getResources().getString(R.string.currency) + " [" + roundTo2(mdti.distance) + this.context.getResources().getString(R.string.currency) + " *" + extraTime + "м.]" + "\r";
                            amount = amount + (extraTime * mdti.distance);
                            data.address += checkBalance;
                        }
                    }
                    if(mdti.code == 1) {
                        String zoneText = "По пробегу ";
                        if(mdti.rate >0.0){
                            int zoneId = mdti.bonus;
                            if(zoneId !=0) {
                                zoneText = "По пробегу " + " в '" + this.getZoneName(mdti.bonus) + "' ";
                            }else zoneId = 0;
                            int notZoneId = mdti.hour;
                            if(notZoneId !=0){
                                zoneText = zoneText + " не в '" + this.getZoneName(mdti.hour)+"' ";
                                zoneId = notZoneId;
                            }
                            String zoneLine = zoneText + "\r";

                            // Flag 0 compares the record's own kilometres (rate / 1000) with
                            // maxFare, while flag 1 compares the whole trip distance instead. Both
                            // charge the record's kilometres above maxFare, capped at minFare and
                            // priced at mdti.distance.
                            if(mdti.flag == 0 && mdti.maxFare < (mdti.rate / 1000.0)) {
                                double extraKm = roundTo3(mdti.rate / 1000.0) - mdti.maxFare;
                                if (extraKm > mdti.minFare) extraKm = mdti.minFare;
                                extraKm = roundPrice(extraKm, mdti.mode);
                                data.code = (data.code + "MDTI=" + mdti.count + "=" + extraKm + "=" + zoneId + "|");
                                zoneLine = zoneLine + roundTo2(mdti.distance * extraKm) + this.context.getResources().getString(R.string.currency) + " [" + roundTo2(mdti.distance) + this.context.getResources().getString(R.string.currency) + " *" + extraKm + "км.]" + "\r";
                                amount = amount + (extraKm * mdti.distance);
                                data.address += zoneLine;
                            }
                            if(mdti.flag == 1 && mdti.maxFare < distance) {
                                double extraKm = roundTo3(mdti.rate / 1000.0) - mdti.maxFare;
                                if (extraKm > mdti.minFare) extraKm = mdti.minFare;
                                extraKm = roundPrice(extraKm, mdti.mode);
                                data.code = (data.code + "MDTI=" + mdti.count + "=" + extraKm + "=" + zoneId + "|");
                                checkBalance = zoneLine + roundTo2(mdti.distance * extraKm) + this.context.getResources().getString(R.string.currency) + " [" + roundTo2(mdti.distance) + this.context.getResources().getString(R.string.currency) + "*" + extraKm + "км.]" + "\r";
                                amount = amount + (extraKm * mdti.distance);
                                data.address += checkBalance;
                            }
                        }
                    }
                    // из зонных наценок берется самая большая
                    if(mdti.code == 2 && roundTo2(mdti.rate) > 0.0) {
                        if(mdti.distance > maxZonePrice) {
                            maxZonePrice = mdti.distance;
                            mdtizone = mdti;
                        }
                    }
                }

                if(mdtizone != null){
                    checkBalance="Зонная наценка :"+mdtizone.label+" ("+this.getZoneName(mdtizone.bonus)+")"+"\r";
                    if(mdtizone.mode !=0){
                        checkBalance+="округление пробега "+distance+"=>"+roundPrice(distance, mdtizone.mode)+"\r";
                        // Rounding replaces distance for the rest of the method. The printed
                        // mileage and @DistanceOrder@ use the rounded value, while data.price
                        // keeps the raw one.
                        distance = roundPrice(distance, mdtizone.mode);
                    }
                    // Kilometres past maxFare are priced at minFare and added to the fixed part
                    // held in mdtizone.distance; below maxFare only the fixed part is charged.
                    // Example: 15 km, maxFare 10, minFare 20 and a fixed part of 100 give 100 +
                    // 5*20 = 200.
                    double zoneKm = roundTo2(distance-mdtizone.maxFare);
                    double vDistance = zoneKm < 0.0 ? 0.0 : zoneKm;
                    checkBalance+=roundTo2(mdtizone.distance)+" "+this.context.getResources().getString(R.string.currency)+" ["+roundTo2(mdtizone.minFare)+this.context.getResources().getString(R.string.currency) +"*"+vDistance+"км.] = "+(mdtizone.minFare*vDistance+mdtizone.distance)+" "+this.context.getResources().getString(R.string.currency)+"\r";

                    data.code = (data.code + "MDTI=" + mdtizone.count + "="+mdtizone.bonus+"="+mdtizone.distance+"="+mdtizone.minFare+"="+vDistance+"|");

                    amount = mdtizone.minFare*vDistance + mdtizone.distance + amount;
                    data.address+=checkBalance;
                }

                data.code = (data.code + "MAFD=" + roundTo2(amount) + "|");
                // до округления
                double distance_bu  = roundTo2(amount);

                ArrayList<ExtraCharge> extraCharges = new ArrayList<>();
                // различные доплаты из комментария заказа
                int pos_extra = comment.indexOf("<DSC ", 0);
                while (pos_extra != -1) {
                    ExtraCharge extraChage = new ExtraCharge();
                    String s = comment.substring(pos_extra, comment.indexOf(">", pos_extra));
                    int pos_extra_comment = s.indexOf("Name=", 0);
                    extraChage.name = s.substring(pos_extra_comment+6, s.indexOf("\"", pos_extra_comment+6));
                    pos_extra_comment = s.indexOf("TD=", 0);
                    extraChage.type = Integer.parseInt(s.substring(pos_extra_comment+3, s.indexOf(" ", pos_extra_comment+3)));
                    pos_extra_comment = s.indexOf("Money=", 0);
                    extraChage.threshold = roundTo2(Double.parseDouble(s.substring(pos_extra_comment+6, s.indexOf(" ", pos_extra_comment+6))));
                    pos_extra_comment = s.indexOf("Val=", 0);
                    extraChage.value = roundTo2(Double.parseDouble(s.substring(pos_extra_comment+4, s.indexOf(" ", pos_extra_comment+4))));
                    extraCharges.add(extraChage);
                    // Moving one past the found position keeps indexOf from finding the same tag
                    // again.
                    pos_extra++;
                    pos_extra = comment.indexOf("<DSC ", pos_extra);
                }

                // 1 - фиксированная доплата
                for(int k=0;k<extraCharges.size();k++){
                    if(extraCharges.get(k).type == 1){
                        if(extraCharges.get(k).value>0.0) {
                            data.address = data.address + extraCharges.get(k).name+" фикс. "+roundTo2(amount)+" + "+roundTo2(extraCharges.get(k).value)+this.context.getResources().getString(R.string.currency)+"\r";
                        }else {
                            data.address = data.address + extraCharges.get(k).name + " фикс. " + roundTo2(amount) + " " + roundTo2(extraCharges.get(k).value) + this.context.getResources().getString(R.string.currency) + "\r";
                        }
                        amount = amount + roundTo2(extraCharges.get(k).value);
                    }
                    // 2 - процент
                    if(extraCharges.get(k).type == 2){
                        if(extraCharges.get(k).value>0.0) {
                            data.address = data.address + extraCharges.get(k).name+" "+roundTo2(distance_bu - extraCharges.get(k).threshold) + " +"+roundTo2(extraCharges.get(k).value)+"% [" + roundTo2(((distance_bu - extraCharges.get(k).threshold) / 100.0) * extraCharges.get(k).value) + this.context.getResources().getString(R.string.currency) + "]\r";
                        }else {
                            data.address = data.address + extraCharges.get(k).name+" "+roundTo2(distance_bu - extraCharges.get(k).threshold) + " "+roundTo2(extraCharges.get(k).value)+"% [" + roundTo2(((distance_bu - extraCharges.get(k).threshold) / 100.0) * extraCharges.get(k).value) + this.context.getResources().getString(R.string.currency) + "]\r";
                        }
                        amount = amount + (roundTo2(((distance_bu - extraCharges.get(k).threshold) / 100.0) * extraCharges.get(k).value));
                    }
                    // 3 - доплата от начальной суммы
                    if(extraCharges.get(k).type == 3){
                        if(extraCharges.get(k).value>0.0) {
                            data.address = data.address + extraCharges.get(k).name+" от суммы "+roundTo2(initialMargin)+" + "+roundTo2(extraCharges.get(k).value)+this.context.getResources().getString(R.string.currency)+"\r";
                        }else {
                            data.address = data.address + extraCharges.get(k).name+" от суммы "+roundTo2(initialMargin)+" "+roundTo2(extraCharges.get(k).value)+this.context.getResources().getString(R.string.currency)+"\r";
                        }
                        amount = roundTo2(extraCharges.get(k).value) + amount;
                    }
                }

                // оборудование по времени назначения заказа
                int pos3 = getMinuteOfDay(e.details.createdTime);
                Tariff tariff2 = findGroupById(e.details.orderNote);

                itemCount = 0;
                OptEquip oe = findZoneForTime(tariff2, pos3);
                if(oe != null){
                    for(int item=0; item<  e.details.history.size(); item++) {
                        TariffInfo tariffInfo = (TariffInfo) e.details.history.get(item);
                        double rate = tariffInfo.rate;
                        // Items with flag 0 that are found in the time slot take the slot's entry
                        // and title but keep their own rate. Other items are charged as stored.
                        if(tariffInfo.flag == 0) {
                            TariffInfo found = findInList(tariffInfo.id, oe.items);
                            if (found != null) {
                                found.title = findWaypointById(found.id).title;
                                found.rate = rate;
                                tariffInfo = found;
                            }
                        }
                        data.address+="+"+tariffInfo.title+" "+roundTo2(tariffInfo.rate)+this.context.getResources().getString(R.string.currency)+"\r";
                        data.code = data.code + "EQID=" + tariffInfo.id + "=" + tariffInfo.rate+"|";
                        amount = amount + roundTo2(tariffInfo.rate);
                    }
                }

                data.code = data.code + "MADM=" + roundTo2(amount) + "|";
                // fixMoneys entries with flagActive 1 act as a minimum. The total is raised to the
                // largest such amount that exceeds it, after extras and equipment.
                itemCount = 0;
                fm = findLegAt(tariff, minctrl);
                while (fm != null) {
                    if (fm.flagActive == 1) {
                        if (amount < fm.amount) {
                            amount = roundTo2(fm.amount);
                            data.address+=fm.name + " : " + roundTo2(fm.amount) + " " + this.context.getResources().getString(R.string.currency) + " [" + new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Long.valueOf(fm.startTime)) + "-" + new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Long.valueOf(fm.endTime)) +"]\r";
                        }
                    }
                    itemCount++;
                    fm = findLegAt(tariff, minctrl);
                }
                // не меньше предварительного расчета
                if(e.details.estimateItems.size()>0){
                    if (amount < e.details.longitude){
                        amount = roundTo2(e.details.longitude);
                        data.address+="Мин. меньше предварительного расчета : " + roundTo2(e.details.longitude)+" "+this.context.getResources().getString(R.string.currency)+"\r";
                    }
                }
            }else {
                data.address +=this.context.getResources().getString(R.string.Calculation_of_the_amount_Manager)+ "\r";
            }
            // округление итоговой суммы
            if (tariff.marginRoundId != 0) {
                double beforeRound = roundTo2(amount);
                double rounded = roundPrice(beforeRound, tariff.marginRoundId);
                data.address += "Окр. суммы " + roundTo2(beforeRound) + this.context.getResources().getString(R.string.currency) + " -> " + roundTo2(rounded) + this.context.getResources().getString(R.string.currency) + "\r";
                amount = roundTo2(rounded);
            }
            // процентная наценка по способу оплаты
            itemCount = 0;
            // Payment surcharges come after rounding, so the total can end up unrounded. Every
            // fixMoneys entry is checked directly, without the minute-of-day lookup, and several
            // matching entries compound. Example: 400 with 5 adds 20.
            for (int index = 0; index < tariff.fixMoneys.size(); index++){
                FixMoney fm = tariff.fixMoneys.get(index);
                if(fm.flagActive == 2 && fm.typePayId == e.details.clientId) {
                    data.address = data.address+fm.name + " : " + roundTo2(amount)+"+" + roundTo2(fm.amount) + "% "+ this.context.getResources().getString(R.string.currency) + " [" + new SimpleDateFormat("HH:mm").format(Long.valueOf(fm.startTime)) + "-" + new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Long.valueOf(fm.endTime)) +"]\r";
                    amount = amount / 100.0 * fm.amount + amount;
                }
            }
            data.code = data.code + "TAXO=" + roundTo2(amount) + "|";
            // Each account of the client lowers the amount due by its balance, so the result is
            // negative when the balance exceeds the total. The printed account share is balance
            // minus limit, capped at the total.
            for (int k=0;k<e.details.extraItems.size() ;k++){
                AccountInfo accountInfoItem = (AccountInfo) e.details.extraItems.get(k);
                if(accountInfoItem.clientId == e.details.clientId){
                    data.address = data.address+"На счету клиента : "+roundTo2(accountInfoItem.balance)+" у.е. лимит: "+roundTo2(accountInfoItem.limit)+"\r";
                    double startBalance = accountInfoItem.balance - accountInfoItem.limit;
                    if(startBalance>amount) startBalance=amount;
                    data.code = data.code + "ACNT=" + accountInfoItem.accountId + "=" + amount + "=" + (amount-accountInfoItem.balance) + "|";
                    data.address+="Списание суммы со счета : "+ roundTo2(amount)+" [сумма заказа] - "+roundTo2(startBalance)+" [со счета]\r";
                    amount = amount - accountInfoItem.balance;
                }
            }

            e.details.label.equals("");
            data.address+=this.context.getResources().getString(R.string.idle_full)+": " + formatDuration(groupIndex)+"\r";
            data.address+=this.context.getResources().getString(R.string.FactMileage)+": " + roundTo3(distance)+ " км.\r";
            data.address+=this.context.getResources().getString(R.string.TypePayMoney) + this.getOptionName(e.details.clientId) + "\r";
            data.address+=this.context.getResources().getString(R.string.total)+ ": " + AppConfig.formatMoney(amount)+" "+this.context.getResources().getString(R.string.currency);

            // подстановка значений в описание для водителя
            data.driverName = data.driverName.replace("@TypePay@", getOptionName(e.details.clientId));
            data.driverName = data.driverName.replace("@TariffName@", tariff.name);
            data.driverName = data.driverName.replace("@TimeStop@", formatDuration(groupIndex));
            data.driverName = data.driverName.replace("@DistanceOrder@", "" + roundTo3(distance));
            data.distance = amount;
            break;
        }
        // When no order matches, amount is 0 and the result carries only the version tag and empty
        // texts.
        data.distance = amount;
        return data;
    }
}
