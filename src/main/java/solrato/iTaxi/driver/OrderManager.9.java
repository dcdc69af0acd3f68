package solrato.iTaxi.driver;

import android.content.Context;
import android.media.Ringtone;
import android.os.Handler;
import android.util.Log;
import app.taxi.GeoPoint;
import app.taxi.HandMoneyOptions;
import app.taxi.OrderData;
import app.taxi.OrderDatabase;
import app.taxi.OrderInfo;
import app.taxi.OrderPoint;
import app.taxi.ServiceItem;
import app.taxi.StringRecord;
import app.taxi.TariffData;
import app.taxi.TariffInfo;
import app.taxi.TripRecord;
import app.taxi.VersionInfo;
import java.util.ArrayList;
import solrato.iTaxi.R;

public class OrderManager{
	
	public class MarginRound {
		 public int    id;               //Идентификатор
		 public double param;            //Параметр
		 public int    roundingMode;
	}	
	
	public ArrayList<Object> marginRounds = new ArrayList<Object>();
	
	public class FixMoney {
		 public String            name;        //Наименование
		 public int               startMinute; //Время начала
		 public int               endMinute;   //Время конца
		 public double            amount;      //Стоимость
		 public long            startTime;
		 public long            endTime;
         public int  			typePayId;
         public int 			flagActive = 0;
	}
		
	public class TypePay {
		 public int 			id;
		 public String 			label;		
		 public double 			maxMoneyPay;
		 public double 			surcharge = 0.00;
		 public int 			code;
		 public int  			useCardReader;
		 public int 			isBase = 1;
		 public int 			payId1 = 0;
		 public int 			payId2 = 0;
		 public int   			valueTypePayId1 = 0;
	}
		
	public class ButtonInfo {
        public String              key;
        public String              htmlText;
        public int                 buttonId;
	}
	
	public class OptEquip {
        public ArrayList<TariffInfo> items;
        public int fromMinute;
        public int endIndex;
        public int sope;
	}
	
	public class Tariff {
        public ArrayList<OptEquip> zones = new ArrayList<OptEquip>();
        public String              code = "0";
        public String              name = "";
        public int                 isBoard = 0;
        public int                 count = 0;
        
        public int                 count2 = 0;
        public int                 marginRoundId = 0;
        public String              co = "";

        public ArrayList<FixMoney>   fixMoneys;
        public ArrayList<DistMoney>  distMoneys;
        public ArrayList<TimeMoney>  timeMoneys;
        public ArrayList<ZoneCost>   zoneCosts;
        public ArrayList<ServiceItem>  payments;
	}
	
	public Ringtone   newOrderRingtone, arrivalRingtone, alertRingtone;	

	public static final int BUTTON_NONE						= -1;
    public static final int BUTTON_INFO                     = 1000;
    public static final int BUTTON_ACCEPT                   = 1001;
    public static final int BUTTON_EXECUTED                 = 1;
    public static final int BUTTON_ARRIVAL                  = 2;
    public static final int BUTTON_EXEC_THANKS              = 3;
    public static final int BUTTON_EXECUTING				= 4;
    public static final int BUTTON_REJECT                   = 100;
    public static final int BUTTON_DECLINE                  = 101;
    public static final int BUTTON_REJECT2                  = 102;
    public static final int BUTTON_DECLINE2                 = 103;
    public static final int BUTTON_PRETENDENT				= 110;
    public static final int BUTTON_PRETENDENT2				= 111;
    public static final int BUTTON_POSTER					= 3000;
	
	public Context             context;
	public final Handler       handler;
	public OrderDatabase       database;
    public double              currentLat;
    public String              commentText;
    public String              currentPhone;
	public String            cancelledMessage = "<b><font color=#FF0000 size=4><div align='center'>Данный заказ был снят!</font></b></p>";    
    public String              buttonStyle, buttonCaption;
    /**
     * itemCount is shared state. applyRouteStates resets and advances it, and findLegAt reads and
     * updates it.
     */
    public int                 buttonCode, currentIndex, itemCount;
    public int                 gpsStatus;        
    
    public double              amountTotal;
    public ArrayList<Object>   buttons  = new ArrayList<Object>();
    public ArrayList<OrderInfo> orders   = new ArrayList<OrderInfo>();
    public ArrayList<Object>   timers   = new ArrayList<Object>();
    public ArrayList<Object>   payTypes   = new ArrayList<Object>();
    public ArrayList<Object>   tariffs        = new ArrayList<Object>();	
    public ArrayList<Object>  history=new ArrayList<Object>();
    
    public ArrayList<Object>   bonuses   =  new ArrayList<Object>();
    
    public ArrayList<Object>   displayedOrders;    
    
    public long                lastUpdate;
	
	//Активировать доплаты по тарифу заказа
	public void applyRouteStates(ArrayList<Object> listPaySystem, String orderId){
		int i,j;
        OrderInfo orderInfo;
        TariffInfo item, civ;
        Tariff tariff;
        OptEquip eq;
        int ts;
		
	    //Создаем и сразу заполняем по умолчанию
	    for (i = 0; i < bonuses.size(); ++i) {		
			 // Fresh copies are added, so changes below never touch the shared bonuses entries.
			 // Items are appended to whatever listPaySystem already holds.
			 item = new TariffInfo();
	         item.id = ((TariffInfo)bonuses.get(i)).id;
	         item.count = ((TariffInfo)bonuses.get(i)).count;
	         item.rate = ((TariffInfo)bonuses.get(i)).rate;          
	         item.index = ((TariffInfo)bonuses.get(i)).index;          
	         item.flag = ((TariffInfo)bonuses.get(i)).flag;          
	         item.level = ((TariffInfo)bonuses.get(i)).level;          
	         item.title = ((TariffInfo)bonuses.get(i)).title;
	         listPaySystem.add(item);
		}
	    
	    //Ищем данный заказ
        orderInfo = this.findOrder(orderId);
        
        //Ищем его тариф
        tariff = this.findGroupById(orderInfo.details.orderNote);
        // With no tariff group, the list keeps only the default copies of bonuses made above.
        if(tariff==null) return;
        
        //Далее, проверяем - необходимо ли включить/отключить
        //доплаты в зависимости от текущего времени
        //Ищем для времени создания заказа
        ts=this.getMinuteOfDay(orderInfo.details.createdTime);
        // Repeats until findZoneForTime returns null; it never stops on its own. Each pass
        // advances the shared itemCount field, which this loop resets to 0 first.
        for(itemCount=0; true;++itemCount){     
        	eq=this.findZoneForTime(tariff, ts);
            if (eq == null){
                break;
            }
        	for (i = 0; i < listPaySystem.size(); ++i) {    		
    			item = (TariffInfo)listPaySystem.get(i);                              
                civ = this.findInList(item.id, eq.items);
                if (civ != null) {
                	//Активируем
                    item.rate = civ.rate;
                    item.level = civ.level;
                    item.flag=civ.flag;
                }else {
                	//Удаляем если необходимо
                	if(eq.sope==1){
                		// Entries this zone does not list are dropped only when sope is 1.
                		// Otherwise they keep the values they already have.
                		listPaySystem.remove(i);
                		// Step back so the element that shifted into the removed slot is not
                		// skipped.
                		--i;
                	}
                }
    		}            
        }
 
        for(j=0;j<orderInfo.details.history.size();++j)
         {
        	civ = (TariffInfo)orderInfo.details.history.get(j);
        	//Бежим по счетчикам
        	for (i = 0; i < listPaySystem.size(); ++i) {               	                        
	            item = (TariffInfo)listPaySystem.get(i);
	            if(civ.id==item.id)
	            {
	            	//Применяем
	            	item.index=civ.index;
	            	// Any counter that appears in the order history gets that entry's index and
	            	// count 1. If the history holds duplicate ids, the last one wins.
	            	item.count=1;
	            }
        	}
         }
	}
	
	public TariffInfo findInList(int id, ArrayList<TariffInfo> l) {
        // Linear search that returns the first entry with this id, or null.
        for (int i = 0; i < l.size(); ++i) {
            TariffInfo a = (TariffInfo)l.get(i);
            if (a.id == id) {
                return a;
            }
        }
        return null;
	}
	
	public void refresh() {
		// Fetches first so the list that gets saved includes the nearby orders.
		requestNearbyOrders();
		
        database.saveOrders(orders);
    }
	
	public final FixMoney findLegAt(Tariff group, int currentSegment) {
        FixMoney leg;
	 	int startMinute, endMinute;
        // The scan resumes at the shared itemCount field, not at 0. itemCount is left on the
        // returned leg, so calling again with the same minute returns the same leg unless the
        // caller moves itemCount on.
        for (int j = itemCount; j < group.fixMoneys.size(); ++j) {
        	itemCount = j;
            leg = (FixMoney)group.fixMoneys.get(j);
            startMinute = leg.startMinute;
            endMinute = leg.endMinute;
            if (startMinute < endMinute) {
                // Both bounds are inclusive, so a minute equal to endMinute still belongs to this
                // leg.
                if (startMinute <= currentSegment && endMinute >= currentSegment) {
                    return leg;
                }
            } else
            if (startMinute <= currentSegment || endMinute >= currentSegment) {
                return leg;
            }
        }
        return null;
    }
	
    public void setOrderState(String id, int state) {
        // The order must exist. Its clientId is overwritten with the new state, and driverName is
        // set from the option name.
        OrderInfo orderStatus = (OrderInfo)findOrderRef(id);        
        orderStatus.details.clientId = state;
        orderStatus.details.driverName = getOptionName(state);
        
        // Saves before the screen update so the update reads the stored state. context must be a
        // MainActivity.
        refresh();
        //Обновляем сразу - для отображения
        ((MainActivity)context).requestOrderUpdate();
    }
    
    public int getStatusOf(String id) {
        for (int i = 0; i < orders.size(); ++i) {
            OrderInfo orderStatus = (OrderInfo)orders.get(i);
            if (orderStatus.details.orderId.equals(id)) {
                return orderStatus.details.flag;
            }
        }
        // -1 means the order was not found. Otherwise the order's flag is returned.
        return -1;
    }
    
    public GeoPoint getCurrentCharge() {
    	GeoPoint temp;
        OrderInfo orderStatus;
        VersionInfo timerItem = null;
        boolean found = false;
		
        if (timers.size() <= 0) {
            return null;
        }        
    	
        //Последний таймер с кодом 1
        for (int i = timers.size(); --i >= 0;) {
        	timerItem = (VersionInfo)timers.get(i);
            if (timerItem.code == 1) {
                found = true;
                break;
            }
        }
        if (found) {
            for (int i = 0; i < orders.size(); ++i) {
                orderStatus = (OrderInfo)orders.get(i);
                if (orderStatus.details.orderId.equals(timerItem.text)) {
                	temp = new GeoPoint();
                    // For types 3, 9 and 4 the target is the first stop not yet passed, and
                    // otherwise the destination. For other types it is the pickup point.
                    if (orderStatus.details.typeId == 3  || orderStatus.details.typeId == 9 || orderStatus.details.typeId == 4) {                        
                        for (int j = 0; j < orderStatus.details.stops.size(); ++j) {
                            if (orderStatus.details.stops.get(j).passed == 0) {
                                // A zero latitude means the point is not set. The method then
                                // returns null and does not fall through to the destination.
                                if (orderStatus.details.stops.get(j).latitude == 0.0) {
                                    return null;
                                }
                                temp.latitude = orderStatus.details.stops.get(j).latitude;
                                temp.longitude = orderStatus.details.stops.get(j).longitude;
                                return temp;
                            }
                        }
                        if (orderStatus.details.destLat == 0.0) {
                            return null;
                        }
                        temp.latitude = orderStatus.details.destLat;
                        temp.longitude = orderStatus.details.destLng;
                    } else {
                        if (orderStatus.details.pickupLat == 0.0) {
                            return null;
                        }
                        temp.latitude = orderStatus.details.pickupLat;
                        temp.longitude = orderStatus.details.pickupLng;
                    }
                    return temp;
                }
            }
        }
        return null;
    }

	//Параметры заказа
    public boolean fillOrderInfo(String orderId, HandMoneyOptions info) {
        OrderInfo order;
        boolean  res = false;
        TripRecord rec;
        int level = 0;
        
        // All slots are hidden and cleared first. An unknown order id therefore returns false with
        // nothing shown.
        info.showFirst = false;
        info.showSecond=false;
        info.showThird=false;
        
        info.firstTitle ="";
        info.secondTitle="";
        info.thirdTitle="";
        
        info.firstActive=false;
        info.secondActive=false;
        info.thirdActive=false;
        
        for (int i = 0; i < orders.size(); ++i) {
            order = (OrderInfo)orders.get(i);
            if (order.details.orderId.equals(orderId)) {
            	//Если запись задана извне - данные берутся из нее
		    	if(order.route!=null)
		    	{
		    		//Передаем все данные и выходим		    		
		    		info.showFirst = order.route.showFirst;
	                info.showSecond=order.route.showSecond;
	                info.showThird=order.route.showThird;
	                
	                info.firstTitle =order.route.firstTitle;
	                info.secondTitle=order.route.secondTitle;
	                info.thirdTitle=order.route.thirdTitle;
	                
	                info.firstActive=order.route.firstActive;
	                info.secondActive=order.route.secondActive;
	                info.thirdActive=order.route.thirdActive;
	                
	                info.firstValue=order.route.firstValue;
	                info.secondValue=order.route.secondValue;
	                info.thirdValue=order.route.thirdValue;
		    		
		    		//Завершаем
		    		return true;
		    	}
            	
                for (int j = 0; j < order.details.extraList.size(); ++j) {
                	rec = (TripRecord)order.details.extraList.get(j);
                    if ((rec.type == 6 || rec.type == 7) && rec.mode == 0) {
                        res = true;                        
                        // Only the first three matching records fill slots, in list order. level
                        // still counts later ones, and they are ignored. A match past the third
                        // still makes the result true.
                        switch (level++) {
			                case 2:
			                    info.showThird=true;
			                    info.thirdActive=rec.state==0;
			                    // The second and third titles end with a newline. The first title
			                    // does not.
			                    info.thirdTitle=  rec.title+"\n";
			                    // duration is taken as milliseconds and shown as m:ss. 125000
			                    // gives 125 s, which shows as "2:05".
			                    int value = (int)(rec.duration/1000);
			                    info.thirdValue=""+(value/60)+":";
			                    value-=(value/60)*60;
			                    info.thirdValue=info.thirdValue+(value>9?"":"0")+value;
			                	break;
			                case 1:
			                	info.showSecond=true;
			                    info.secondActive=rec.state==0;
			                    info.secondTitle=  rec.title+"\n";
			                    value = (int)(rec.duration/1000);
			                    info.secondValue=""+(value/60)+":";
			                    value-=(value/60)*60;
			                    info.secondValue=info.secondValue+(value>9?"":"0")+value;			                    
			                	break;
			                case 0:
			                    info.showFirst = true;
			                    info.firstActive=rec.state==0;
			                    
			                    info.firstTitle =rec.title;
			                    value = (int)(rec.duration/1000);
			                    info.firstValue=""+(value/60)+":";
			                    value-=(value/60)*60;
			                    info.firstValue=info.firstValue+(value>9?"":"0")+value;			                    
			                	break;
			                default:
			                	break;
			            }                    	   
                    }
                    
                    //Точки типа 4 - выводится расстояние
                    if (rec.type == 4 && rec.mode == 1) {
                        res = true;                        
                        switch (level++) {
			                case 2:
			                    info.showThird=true;
			                    info.thirdActive=rec.state==0;			                
			                    info.thirdTitle=  rec.title+"\n";			                    
			                    // distance is divided by 60000 before rounding and labelled "км".
			                    info.thirdValue=roundValue(rec.distance/60000.0) + " км";			                   
			                	break;
			                case 1:
			                	info.showSecond=true;
			                    info.secondActive=rec.state==0;			                
			                    info.secondTitle=  rec.title+"\n";			                    
			                    info.secondValue=roundValue(rec.distance/60000.0) + " км";			                    			                    
			                	break;
			                case 0:			               
			                    info.showFirst = true;			              
			                    info.firstActive=rec.state==0;			                
			                    info.firstTitle =rec.title;			                    
			                    info.firstValue=roundValue(rec.distance/60000.0) + " км";			                    		   
			                	break;
			                default:
			                	break;
			            }                    	   
                    }
                    
                }
            }
        }
        return res;
    }
    
    public int getTariffIndex(String id) {
        int i,j;
        int clientId = 0;
        OrderInfo orderStatus;
        TypePay orderClient;
        boolean found = false;
        for (i = 0; i < orders.size(); ++i) {
            orderStatus = (OrderInfo)orders.get(i);
            if (orderStatus.details.orderId.equals(id)) {
                clientId = orderStatus.details.clientId;
                found = true;
                break;
            }
        }
        if (found) {
            // The order's clientId is matched against TypePay ids. A missing order or pay type
            // gives 0.
            for (j = 0; j < payTypes.size(); ++j) {
                orderClient = (TypePay)payTypes.get(j);
                if (orderClient.id == clientId) {
                    return orderClient.code;
                }
            }
        }
        return 0;
    }
    
    public String getOrderNote(String id) {
        int i, j;
        TariffInfo opt;
        OrderInfo orderStatus;
        for (i = 0; i < orders.size(); ++i) {
            orderStatus = (OrderInfo)orders.get(i);
            if (orderStatus.details.orderId.equals(id)) {
            	for (j = 0; j < orderStatus.details.history.size(); ++j) {
            		opt=(TariffInfo)orderStatus.details.history.get(j);
                    // Returns the code of the first history entry with kind 1, and "" when there
                    // is none.
                    if (opt.kind==1) {
                        return  ((TariffInfo)orderStatus.details.history.get(j)).code;
                    }
                }
            }
        }

        return "";
    }
    
    public void sortOrders() {
        int i;
        OrderInfo next=null, first=null;
        try {
            if (this.orders.size() > 1) {
                first = (OrderInfo)this.orders.get(0);
                // This is a single bubble pass. It only guarantees that the latest createdTime
                // ends up last. 3,1,2 becomes 1,2,3, but 2,3,1 only becomes 2,1,3.
                i = 1;
                while (i < this.orders.size()) {
                    next = (OrderInfo)this.orders.get(i);
                    if (first.details.createdTime > next.details.createdTime) {
                        this.orders.set(i - 1, next);
                        this.orders.set(i, first);
                    } else {
                        first = next;
                    }
                    ++i;
                }
            }
        }
        catch (Exception e) {
            // Any exception stops the pass silently, and the list may be left partly reordered.
            return;
        }
    }	
    
	public OrderPoint findTariffByName(String code){
    	// displayedOrders has no initial value and must be assigned before this is called.
    	for(int i=0;i<displayedOrders.size();++i)
    	{
    		if(((OrderPoint)displayedOrders.get(i)).code.equals(code)) return (OrderPoint)displayedOrders.get(i);
    	}
    	return null;
    }
	
    public void stopRingtones() {
        if (this.newOrderRingtone != null) {
            this.newOrderRingtone.stop();
        }
        if (this.arrivalRingtone != null) {
            this.arrivalRingtone.stop();
        }
        if (this.alertRingtone != null) {
            this.alertRingtone.stop();
        }
    }
	
	//Параметры кнопок по их коду
    public final ButtonInfo getButtonInfo(int buttonId) {
        ButtonInfo info;
        // Buttons configured in the buttons list take precedence over the built-in defaults below.
        for (int i = 0; i < buttons.size(); ++i) {
        	info = (ButtonInfo)this.buttons.get(i);
            if (info.buttonId == buttonId) {
                return info;
            }
        }

        switch (buttonId) {
            case BUTTON_POSTER:
            	info=new ButtonInfo();
            	info.htmlText = "a31bm";
            	info.buttonId = BUTTON_POSTER;
                info.key = context.getResources().getString(R.string.ButtonPoster);
                break;
            case BUTTON_EXECUTING:
                info=new ButtonInfo();
                info.htmlText = "a7b";
                info.buttonId = BUTTON_EXECUTING;
                info.key = context.getResources().getString(R.string.In_flight);
                break;
            case BUTTON_EXECUTED:                
            	info = new ButtonInfo();
                info.buttonId = BUTTON_ARRIVAL;
                info.htmlText = "a7b";
                info.key = context.getResources().getString(R.string.Executed);
                break;
            case BUTTON_ARRIVAL:
                info = new ButtonInfo();
                info.buttonId = BUTTON_ARRIVAL;
                info.htmlText = "a7b";
                info.key = context.getResources().getString(R.string.Arrival);
                break;
            case BUTTON_EXEC_THANKS:                
            	info= new ButtonInfo();
                info.htmlText = "a7b";
                info.buttonId = BUTTON_EXEC_THANKS;
                info.key = context.getResources().getString(R.string.At_Address);
                break;
            case BUTTON_INFO:
                info = new ButtonInfo();
                info.htmlText = "a7b";
                info.buttonId = BUTTON_INFO;
                info.key = context.getResources().getString(R.string.Take);
                break;
            case BUTTON_REJECT                   : 
            	info = new ButtonInfo();
                info.htmlText = "a6b";
                info.buttonId = BUTTON_REJECT;
                info.key = context.getResources().getString(R.string.Cancel);
                break;
            case BUTTON_DECLINE:            
            	info = new ButtonInfo();
                info.htmlText = "a6b";
                info.buttonId = BUTTON_DECLINE;
                info.key = context.getResources().getString(R.string.Cancel);
                break;
            case BUTTON_PRETENDENT:
            	info = new ButtonInfo();
                info.htmlText = "a6b";
                info.buttonId = BUTTON_PRETENDENT;
                info.key = context.getResources().getString(R.string.Cancel);
                break;
            case BUTTON_PRETENDENT2:
            	info = new ButtonInfo();
                info.htmlText = "a6b";
                info.buttonId = BUTTON_PRETENDENT2;
                info.key = context.getResources().getString(R.string.Cancel);
                break;
            case BUTTON_REJECT2                  :
            	info = new ButtonInfo();
                info.htmlText = "";
                info.buttonId = BUTTON_REJECT2;
                info.key = "";
                break;
            case BUTTON_DECLINE2 :
            	info = new ButtonInfo();
                info.htmlText = "";
                info.buttonId = BUTTON_DECLINE2;
                info.key = "";
                break;
            case BUTTON_ACCEPT:                
            	info = new ButtonInfo();
                info.htmlText = "";
                info.buttonId = BUTTON_ACCEPT;
                info.key = "";
                break;
            case BUTTON_NONE:
            	info = new ButtonInfo();
                info.htmlText = "";
                info.buttonId = BUTTON_NONE;
                info.key = "";
                break;
            // Unknown ids get an empty button with id BUTTON_NONE. Defaults are built fresh on
            // each call and are never added to buttons.
            default       :
            	info = new ButtonInfo();
                info.htmlText = "";
                info.buttonId = BUTTON_NONE;
                info.key = "";
                break;
        }
        return info;
    }
    
    public String findOrderInRange(double fromLat, double fromLng) {
    	TariffData od;
        OrderInfo order;
        for (int i = 0; i < orders.size(); ++i) {
            order = (OrderInfo)orders.get(i);
            if (order.details.typeId == 3) {
                for (int j = 0; j < order.details.options.size(); ++j) {
                    od = (TariffData)order.details.options.get(j);
                    if (od.zoneId == 3 && od.minFare == 1) {                    	
                    	Log.d("iTaxi_TMess", "TestSetOnRunStatus Len:"+distanceMeters(fromLat, fromLng, od.basePrice, od.pricePerKm));
                        // basePrice and pricePerKm are used as a latitude and longitude, and
                        // pricePerMinute as a limit in metres. Options closer than that limit are
                        // skipped. The first option at or beyond it returns its order.
                        if (distanceMeters(fromLat, fromLng, od.basePrice, od.pricePerKm) < od.pricePerMinute) {
                            continue;
                        }
                        return order.details.orderId;
                    }
                }
            }
        }
        // "0" is the no-match result, not null.
        return "0";
    }
    
    /**
     * Takes the absolute value first. Anything above 100000 collapses to 1000, so -5000 gives 5000
     * and 200000 gives 1000.
     */
    public final long limitDuration(long value) {
        value = Math.abs(value);
        return value>100000?1000:value;
    }
    
    //Расстояние между двумя гео-точками в метрах (по эллипсоиду)
    public double distanceMeters(double latIn, double lonIn, double latOut, double lonOut) {
        // Identical points return 0 early. A zero angle z would make sin(z) zero and the azimuth
        // division fail.
        if (latIn == latOut && lonIn == lonOut) {
            return 0.0;
        }
        
        double dJ, dB;
        // 0.017453 is approximately pi/180, converting degrees to radians.
        dJ = 0.0174530000 * (lonIn-lonOut);
        dB = 0.0174530000 * (latIn-latOut);

        if ((dJ == 0.0) && (dB == 0.0)) return 0.0;
        
        double averageLat = 0.0174530000 * ((latIn + latOut) / 2.0);

        double dM = 6335151.566466321 / Math.pow(1.0 - Math.pow(Math.sin(averageLat), 2.0) * 0.006739496742337, 1.5);
        double dN = 6378137.0 / Math.sqrt(1.0 - Math.sin(averageLat) * Math.sin(averageLat) * 0.006739496742337);

        double h = Math.pow(Math.sin(dB/2.0),2.0);
        // z is the central angle from the haversine formula.
        double z = 2.0 * Math.asin( Math.sqrt(Math.pow(Math.sin(dJ/2.0),2.0) * (Math.cos(0.0174530000*latIn)*Math.cos(0.0174530000*latOut)) + h) );
        //Азимут направления между точками
        double azimuth = Math.asin(Math.sin(dJ) * Math.cos(0.0174530000*latOut) * 1.0 / Math.sin(z));
        // Combines the meridional radius dM and the prime-vertical radius dN along the azimuth to
        // get the radius of curvature in that direction. Multiplying by z gives the distance.
        double r = dM*dN / (Math.pow(Math.cos(azimuth),2.0)*dN + Math.pow(Math.sin(azimuth),2.0)*dM);
        double distance = r * z;

        return distance;
    }
    
    public void applyOrderSettings(OrderData settings, String orderId) {
        int i;
        OrderInfo orderStatus;
        for (i = 0; i < orders.size(); ++i) {
            orderStatus = (OrderInfo)orders.get(i);
            if (orderStatus.details.orderId.equals(orderId)) {
            	// Only the first order with this id is updated. An unknown id changes nothing.
            	orderStatus.details.surcharge = settings.longitude;
            	orderStatus.details.groupIndex = settings.seats;
            	orderStatus.details.fare = settings.latitude;                
            	orderStatus.status = settings;                
                return;
            }
        }
    }
    
    /**
     * Appends to result without clearing it, so the caller owns any earlier contents.
     */
    public void collectFlaggedStages(ArrayList<StringRecord> result) {
        Tariff group;
        for (int i = 0; i < this.tariffs.size(); ++i) {
        	group = (Tariff)this.tariffs.get(i);
            if (group.isBoard == 1) {
            	StringRecord rec = new StringRecord();
                rec.code = group.code;
                rec.name = group.name;
                result.add(rec);
            }
        }
    }
    
    //Поиск зоны
    public MarginRound findZone(int id){
    	for(int i=0;i<marginRounds.size();++i){
    		if(((MarginRound)marginRounds.get(i)).id==id) return ((MarginRound)marginRounds.get(i));
    	}
    	return null;
    }
    
    public double getDistanceRate(String orderId) {
        int clientId = 0;
        int i, j;
        OrderInfo orderStatus;
        TypePay orderClient;
        boolean found = false;
        for (i = 0; i < orders.size(); ++i) {
            orderStatus = (OrderInfo)orders.get(i);
            if (orderStatus.details.orderId.equals(orderId)) {
                clientId = orderStatus.details.clientId;
                found = true;
                break;
            }
        }
        if (found) {
            for (j = 0; j < payTypes.size(); ++j) {
                orderClient = (TypePay)payTypes.get(j);
                if (orderClient.id == clientId) {
                    return orderClient.maxMoneyPay;
                }
            }
        }
        // When no order or pay type matches, 1000000 is returned instead of a real limit.
        return 1000000;
    }
    
    public TariffInfo findWaypointById(int id) {
        for (int i = 0; i < bonuses.size(); ++i) {
            TariffInfo wp = (TariffInfo)bonuses.get(i);
            if (wp.id == id) {
                return wp;
            }
        }
        return null;
    }
	
    /**
     * Same search as findOrder, returning the untyped list element, or null when nothing matches.
     */
    public Object findOrderRef(String id) {
        for (int i = 0; i < orders.size(); ++i) {
            if (((OrderInfo)orders.get(i)).details.orderId.equals(id)) {
                return orders.get(i);
            }
        }
        return null;
    }

    public OrderInfo findOrder(String id) {
        for (int i = 0; i < orders.size(); ++i) {
            OrderInfo orderStatus = (OrderInfo)orders.get(i);
            if (orderStatus.details.orderId.equals(id)) {
                return orderStatus;
            }
        }
        return null;
    }	
}
