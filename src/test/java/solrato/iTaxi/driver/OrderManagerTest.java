/*
 * Feeds hand-written list_order and list_zones replies, parsed into DOM root elements, to an
 * OrderManager built on a Robolectric application context. It then checks what each parse leaves
 * in the manager's lists. Order replies fill displayedOrders with OrderPoint entries carrying the
 * Order attributes. A zones reply fills spareOrders with RouteInfo entries whose numeric fields
 * take the zone's attribute values.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import app.taxi.ManagementConfig;
import app.taxi.OrderDatabase;
import app.taxi.OrderPoint;
import app.taxi.RouteInfo;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class OrderManagerTest {
    /**
     * Encodes the text as UTF-8 and parses it into a DOM document, returning its root mdv element,
     * which is what the manager's parse methods take; malformed text makes the parse throw and
     * fails the test.
     */
    static Element xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    public void listRepliesBecomeOfferedOrdersAndZones() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        OrderDatabase db = new OrderDatabase(app);
        // The config and the manager are given the same database instance.
        OrderManager manager = new OrderManager(new ManagementConfig(app, db), app, db);

        manager.parseOrdersXml(xml("<mdv ver=\"1\" command=\"list_order\">"
                + "<Order ID=\"1001\" OrderInfo=\"Lenina 1 - Railway station\" Comment=\"Two suitcases\" NearestTime=\"5\""
                + " TimePodachi=\"2026-12-16T10:00:00\" Lat=\"55.7512\" Long=\"37.6184\" short_info_param1=\"250\" is_disable=\"0\"/>"
                + "<Order ID=\"1002\" OrderInfo=\"Mira 12 - Airport\" NearestTime=\"10\" TimePodachi=\"2026-12-16T10:30:00\""
                + " Lat=\"55.7601\" Long=\"37.6302\" is_disable=\"0\"/></mdv>"));
        // Two Order elements give two entries in document order, so index 0 is the order with ID
        // 1001.
        assertEquals(2, manager.displayedOrders.size());
        OrderPoint first = (OrderPoint) manager.displayedOrders.get(0);
        assertEquals("1001", first.orderId);
        assertEquals("Lenina 1 - Railway station", first.street);
        assertEquals("250", first.param1);
        // Latitude is compared within 1e-4, the precision the attribute is written with.
        assertEquals(55.7512, first.latitude, 1e-4);

        manager.parseZones(xml("<mdv ver=\"1\" command=\"list_zones\">"
                + "<Zone ID=\"2\" NumQueue=\"3\" Orders=\"1\" ActivCar=\"4\" item1=\"North market\" item2=\"Hospital\" Z_Name=\"North\"/></mdv>"));
        assertEquals(1, manager.spareOrders.size());
        RouteInfo zone = (RouteInfo) manager.spareOrders.get(0);
        // The RouteInfo fields do not share the zone attributes' names: startTime holds ID 2,
        // status holds NumQueue 3, endTime holds ActivCar 4 and comment holds Z_Name.
        assertEquals(2, zone.startTime);
        assertEquals(3, zone.status);
        assertEquals(4, zone.endTime);
        assertEquals("North", zone.comment);
    }
}
