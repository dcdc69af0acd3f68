/*
 * Builds a ChatAdapter over two ChatMessage lines, the first created with true and the second with
 * false, and checks each line's view type and how the second one binds.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatAdapterTest {
    @Test
    public void ownLinesGoLeftAndOthersRightWithTheirHtmlRendered() {
        List<Object> lines = new ArrayList<Object>();
        lines.add(new ChatMessage(true, "On my way", 0));
        ChatMessage reply = new ChatMessage(false, "Gate <b>3</b>", 0);
        reply.senderName = "Dispatcher";
        reply.senderRole = "07:05";
        lines.add(reply);
        ChatAdapter adapter = new ChatAdapter(RuntimeEnvironment.getApplication(), lines);

        // A line created with true gets view type 1, and one created with false gets 2.
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(2, adapter.getItemViewType(1));
        // The holder is created with the type of position 1, so it matches the line it is bound to
        // next.
        ChatAdapter.ChatViewHolder h = (ChatAdapter.ChatViewHolder) adapter.onCreateViewHolder(
                new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(1));
        adapter.onBindViewHolder(h, 1);
        // The HTML is rendered, so the bold tags disappear and "Gate <b>3</b>" reads "Gate 3".
        assertEquals("Gate 3", h.messageView.getText().toString());
        assertEquals("Dispatcher", h.userNameView.getText().toString());
        // senderRole is what ends up in the time view.
        assertEquals("07:05", h.timeView.getText().toString());
    }
}
