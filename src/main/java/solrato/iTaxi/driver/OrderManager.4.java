package solrato.iTaxi.driver;

import android.content.Context;
import app.taxi.AccountInfo;
import app.taxi.AddressPoint;
import app.taxi.Clock;
import app.taxi.LabelInfo;
import app.taxi.ManagementConfig;
import app.taxi.OrderData2;
import app.taxi.OrderDatabase;
import app.taxi.OrderInfo;
import app.taxi.TariffData;
import app.taxi.TariffInfo;
import app.taxi.VersionInfo;
import java.util.ArrayList;

public class OrderManager
{
	public ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
	/**
	 * Holds VersionInfo entries, one per order, keyed by orderId.
	 */
	public ArrayList<Object> timers = new ArrayList<Object>();
	public ArrayList<Object> payTypes = new ArrayList<Object>();
	public ArrayList<Object> entries = new ArrayList<Object>();
	public ArrayList<Object> records = new ArrayList<Object>();

    /**
     * Entries of payTypes, where id is matched against an order's optionId and value becomes that
     * order's rate.
     */
    public class RateLevel {
        public int id;
        public String name;
        public int level;
        public double value;
        public int code;
        public int flag = 1;
        public int count = 0;
        public int count2 = 0;
        public int kind = 0;
        public double ratio = 0.0;
    }

    /**
     * Updates the order with the same id in place and returns true, or adds it as a new order with
     * a timer and returns false.
     */
    public boolean upsertJob(OrderData2 incomingOrder)
	{
        OrderData2 order = incomingOrder;
		for(int idx = 0; idx < orders.size(); idx++)
		{
		    OrderInfo existing = orders.get(idx);
			if (existing.details.id.equals(order.id))
			{
                existing.details.O = order.O;
                existing.details.I = order.I;
                existing.details.J = order.J;
                existing.details.K = order.K;
                existing.details.L = order.L;
                existing.details.N = order.N;
                existing.details.M = order.M;
                existing.details.p0 = order.p0;
                existing.details.f = order.f;
                existing.details.g = order.g;
                existing.details.h = order.h;
                existing.details.optionId = order.optionId;
                existing.details.s0 = order.s0;
                existing.details.o0 = order.o0;
                existing.details.optionName = getOptionName(order.optionId);
                existing.details.X = order.X;
                existing.details.w0 = order.w0;
                existing.details.x0 = order.x0;
                existing.details.e = order.e;
                existing.details.y0 = order.y0;
                existing.details.B0 = order.B0;
                existing.details.u0 = order.u0;
                existing.details.v0 = order.v0;
                existing.details.P = order.P;
                existing.details.T = order.T;
                existing.details.E = order.E;
                existing.details.F = order.F;
                existing.details.R = order.R;
                existing.details.Q = order.Q;

                // Only the first TariffInfo fields a, b and c are copied onto reused entries, so
                // any other field of a reused entry keeps its old value, while entries added here
                // start from defaults.
                if (existing.details.points.size() > order.points.size()) {
                    while (existing.details.points.size() != order.points.size())
                        existing.details.points.remove(existing.details.points.size() - 1);
                }
                // The list is emptied here, so every point below is a fresh AddressPoint and no
                // earlier point object is reused.
                existing.details.points.clear();
                for(int i = 0; i < order.points.size(); i++)
                {
                    if (existing.details.points.size() < (i + 1)) {
                        AddressPoint x = new AddressPoint();
                        existing.details.points.add(x);
                    }
                    AddressPoint y = existing.details.points.get(i);
                    y.a = order.points.get(i).a;
                    y.b = order.points.get(i).b;
                    y.c = order.points.get(i).c;
                    y.d = order.points.get(i).d;
                    y.e = order.points.get(i).e;
                    y.f = order.points.get(i).f;
                    y.i = order.points.get(i).i;
                    y.g = order.points.get(i).g;
                    y.h = order.points.get(i).h;
                    y.j = order.points.get(i).j;
                    y.k = order.points.get(i).k;
                    y.l = order.points.get(i).l;
                    y.m = order.points.get(i).m;
                    y.n = order.points.get(i).n;
                    y.o = order.points.get(i).o;

                    existing.details.points.set(i, y);
                }

                existing.details.U = order.U;
                existing.details.A = order.A;
                existing.details.B = order.B;
                existing.details.C = order.C;
                existing.details.D = order.D;
                existing.details.V = order.V;
                existing.details.W = order.W;
                // Options are cleared and refilled only when optionCodes differ, so an update with
                // the same codes keeps the current option list.
                if (!existing.details.optionCodes.equals(order.optionCodes)) {
                    existing.details.optionCodes = order.optionCodes;
                    existing.details.options.clear();
                    fillOrderItems(existing.details);
                }
                if (existing.details.tariffs.size() > order.tariffs.size()) {
                    while (existing.details.tariffs.size() != order.tariffs.size())
                        existing.details.tariffs.remove(existing.details.tariffs.size() - 1);
                }
                for(int i = 0; i < order.tariffs.size(); i++)
                {
                    if (existing.details.tariffs.size() < (i + 1)) {
                        TariffInfo x = new TariffInfo();
                        existing.details.tariffs.add(x);
                    }
                    TariffInfo y = (TariffInfo)existing.details.tariffs.get(i);
                    y.a = ((TariffInfo)order.tariffs.get(i)).a;
                    y.b = ((TariffInfo)order.tariffs.get(i)).b;
                    y.c = ((TariffInfo)order.tariffs.get(i)).c;

                    existing.details.tariffs.set(i, y);
                }

                // Accounts, tariff data and labels are replaced by fresh copies, so no entry of
                // the incoming order is shared.
                existing.details.accounts.clear();
                for(int i = 0; i < order.accounts.size(); i++) {
                    AccountInfo x = new AccountInfo();
                    x.c = ((AccountInfo)order.accounts.get(i)).c;
                    x.e = ((AccountInfo)order.accounts.get(i)).e;
                    x.d = ((AccountInfo)order.accounts.get(i)).d;
                    x.b = ((AccountInfo)order.accounts.get(i)).b;
                    x.a = ((AccountInfo)order.accounts.get(i)).a;

                    existing.details.accounts.add(x);
                }
                existing.details.tariffData.clear();
                for(int i = 0; i < order.tariffData.size(); i++) {
                    TariffData x = new TariffData();
                    x.e = order.tariffData.get(i).e;
                    x.f = order.tariffData.get(i).f;
                    x.b = order.tariffData.get(i).b;
                    x.c = order.tariffData.get(i).c;
                    x.d = order.tariffData.get(i).d;
                    x.a = order.tariffData.get(i).a;

                    existing.details.tariffData.add(x);
                }

               existing.details.labels.clear();
                for(int i = 0; i < order.labels.size(); i++) {
                    LabelInfo x = new LabelInfo();
                    x.a = order.labels.get(i).a;
                    x.b = order.labels.get(i).b;
                    x.c = order.labels.get(i).c;
                    existing.details.labels.add(x);
                }

                orders.set(idx, existing);
                this.refresh ();
				
				((MainActivity)context).requestOrderUpdate();
				
				for(int i = 0; i < timers.size(); i++)
				{
				    VersionInfo driverVersion = (VersionInfo) timers.get(i);
					if(driverVersion.orderId.equals(order.id)) {
						System.currentTimeMillis();
						System.currentTimeMillis();
						// Seconds become milliseconds from now, for example timeoutSeconds 30
						// gives a deadline 30000 ms ahead. Only the first timer with this id is
						// moved.
						driverVersion.deadline = System.currentTimeMillis() + order.timeoutSeconds * 1000;
						timers.set(i, driverVersion);
						break;
					}
				}
				return true;
			}
		}
		

		VersionInfo driverVersion= new VersionInfo();
		driverVersion.type = 1;
		driverVersion.orderId = order.id;
		OrderInfo orderInfo = new OrderInfo();
        order.options = new ArrayList<>();
        fillOrderItems(order);
		orderInfo.details = order;
		orderInfo.state = order.status;
        orderInfo.details.optionName = getOptionName(order.optionId);
        // rate of the matching level, or a very large default when none matches
        double rate = 1E06;
        for(int i = 0; i < payTypes.size(); i++) {
            RateLevel x = (RateLevel) payTypes.get(i);
            if (x.id == orderInfo.details.optionId) {
                rate = x.value;
                break;
            }
        }
        orderInfo.details.rate = rate;
        orderInfo.details.o0 = order.o0;

        // Timer state is 0 for an order in state 8 and 2 for every other state.
        if(orderInfo.state == 8)
          driverVersion.state = 0;
        else
          driverVersion.state = 2;

		driverVersion.orderId = order.id;
		System.currentTimeMillis();
		System.currentTimeMillis();
		driverVersion.deadline = System.currentTimeMillis() + order.timeoutSeconds * 1000;
		System.currentTimeMillis();
		System.currentTimeMillis();
		driverVersion.alertDeadline = System.currentTimeMillis() + order.alertSeconds * 1000;
		
		
		// The alert deadline is always set, but the sound plays only for a positive alertSeconds.
		if(order.alertSeconds > 0)
			playIncomeOrderSound();

		orders.add(orderInfo);
		
        // A new order in state 11 goes to the head of timers and is found before all others in
        // each scan.
        if (orderInfo.state == 11)
            timers.add(0, driverVersion);
        else
		timers.add(driverVersion);
		
		// The whole order list is passed along with the id of the order just added.
		database.addOrder(orders, order.id);
		((MainActivity)context).requestOrderUpdate();
		return false;
	}
	
	/**
	 * Applies a status change to the order with the same id. Returns false when no order matches,
	 * though a matching timer may already have been marked.
	 */
	public boolean onStatusChanged(OrderData2 incomingOrder)
	{
	    OrderData2 order = incomingOrder;
        // Status 1000 is ignored but still reported as handled.
        if(order.status == 1000){
			return true;
		}
		
		// Status 1 or any status of 100 and above ends the order: it is removed everywhere and the
		// call reports handled.
		if(order.status == 1 || order.status >= 100){
            removeOrderEverywhere(order.id);
            ((MainActivity)context).requestOrderUpdate();
            return true;
		}
		// Only this timer scan runs under the timers lock; the order list is not locked.
		synchronized(timers)
		{
			for(int i = 0; i < timers.size(); i++)
			{
			    VersionInfo driverVersion = (VersionInfo) timers.get(i);
				if(driverVersion.orderId.equals(order.id))
				{
					driverVersion.state = 1;
					timers.set(i, driverVersion);
					break;
				}
			}
		}
		
		for(int i = 0; i < orders.size(); i++)
		{
		    OrderInfo orderInfo = orders.get(i);
			if(orderInfo.details.id.equals(order.id))
			{
                if (order.status == 3)
                    orderInfo.details.c0 = Clock.create().a;
                if (order.status == 4) {
                    if (callbackHolder.j && orderInfo.details.o0 != -1)
                        orderInfo.details.o0 = 1;

                    orderInfo.details.d0 = Clock.create().a;
                    orderInfo.details.l0 = Clock.create().a;
                }

                // Tariffs are rebuilt as new entries with e forced to 1, replacing whatever the
                // list held.
                orderInfo.details.tariffs.clear();
                for(int z = 0; z < order.tariffs.size(); z++) {
                    TariffInfo tInfo = new TariffInfo();
                    tInfo.e = 1;
                    tInfo.a = ((TariffInfo)order.tariffs.get(z)).a;
                    tInfo.h = ((TariffInfo)order.tariffs.get(z)).h;
                    tInfo.i = ((TariffInfo)order.tariffs.get(z)).i;
                    tInfo.c = ((TariffInfo)order.tariffs.get(z)).c;
                    tInfo.b = ((TariffInfo)order.tariffs.get(z)).b;
                    tInfo.d = ((TariffInfo)order.tariffs.get(z)).d;
                    tInfo.j = ((TariffInfo)order.tariffs.get(z)).j;
                    tInfo.f = ((TariffInfo)order.tariffs.get(z)).f;
                    tInfo.g = ((TariffInfo)order.tariffs.get(z)).g;

                    orderInfo.details.tariffs.add(tInfo);
                }
				
				orderInfo.details.status = orderInfo.state = order.status;
				orderInfo.details.s0 = order.s0;
                orderInfo.details.o0 = order.o0;
				orderInfo.details.X = order.X;
				orderInfo.details.B0 = order.B0;
				orderInfo.details.V = order.V;
				orderInfo.details.W = order.W;
				// An empty incoming P, T or U keeps the current value, so these fields can be set
				// but never cleared by this update.
				if(!order.P.equals(""))
				{
				    orderInfo.details.P = order.P;
				}

				if(!order.T.equals(""))
				{
				    orderInfo.details.T = order.T;
				}

				if(!order.U.equals(""))
				{
				    orderInfo.details.U = order.U;
				}
				orderInfo.details.z0 = order.z0;
				orderInfo.details.A0 = order.A0;
				
				orders.set(i, orderInfo);
				this.refresh();
								
				((MainActivity)context).requestOrderUpdate();
				return true;
			}
		}
		return false;
	}
	/**
	 * Must be a MainActivity, since it is cast to one to request an order update.
	 */
	public Context context;
    public ManagementConfig callbackHolder;

    public long lastUpdate;
	public int count;
    public OrderDatabase database;
}
