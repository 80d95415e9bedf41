/*
 * Builds a sample conversation on the stub server for inspection rather than assertion: a
 * greeting, a card with two choices and a user reply. It then opens ChatActivity, waits until the
 * reply is laid out, prints each row and draws the window into a PNG.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The chat start: a short conversation on the stub chat server, shown by ChatActivity. Prints the rows of
 * the message list and writes a screenshot to target/chat-start.png. Run it with
 * {@code mvn -B test -Dtest=ChatStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatStart extends ChatTestSupport {

    @Test
    public void start() throws Exception {
        // Posted before the activity is built, so all three messages belong to its first load.
        server.postAgentMessage(null, "{\"text\": \"Hello! How can I help you today?\", \"senderName\": \"Alice\"}");
        // Single quotes keep the nested card JSON readable; all of them are turned into double
        // quotes.
        server.postAgentMessage(null, ("{'senderName': 'Alice', 'template': {'type': 'card', 'card': {'title': 'Delivery options',"
                + " 'subtitle': 'Choose how to get your parcel', 'choices': [{'title': 'Home'}, {'title': 'Pickup point'}]}}}")
                .replace('\'', '"'));
        server.postMessage(null, "user", "{\"text\": \"Home delivery, please.\"}");
        // Any map request the screen makes goes to the stub server.
        ChatSdk.getInstance().setMapsUrl(server.getUrl());
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        final View decor = activity.getWindow().getDecorView();
        final View list = activity.findViewById(R.id.rc_widget_message_master_list);
        // Layout runs on every check so the list binds its rows before texts() reads them.
        waitFor(() -> {
            layout(decor);
            return texts(list).contains("Home delivery");
        });
        for (String row : texts(list).split(" \\| ")) {
            System.out.println("row: " + row);
        }
        // Same 1080×1920 size that layout() measures to, so the drawing covers the whole laid-out
        // window.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, whose target folder must exist;
        // try-with-resources closes the stream.
        try (OutputStream out = new FileOutputStream("target/chat-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/chat-start.png");
    }
}
