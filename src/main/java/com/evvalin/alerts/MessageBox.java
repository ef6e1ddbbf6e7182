/*
 * Static shortcuts for a simple cancellable alert with an optional title and icon. Every overload
 * resolves any string resource ids through the App instance and ends in show(String, String,
 * Icon), which builds the message with MessageBuilder and posts it. Overloads without an icon use
 * Icon.NONE, and those without a title pass null.
 */
package com.evvalin.alerts;

import com.evvalin.alerts.Messenger.MessageBuilder;
import com.galvidex.android.App;

public class MessageBox {

    public static final void show( String title, String message, Icon icon ) {
        MessageBuilder builder = new MessageBuilder();
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setIcon(icon);

        // Posted through Messenger rather than shown directly, so calling this with no activity on
        // screen defers the alert until one appears.
        builder.create().show();
    }

    public static final void show( int titleId, String message, Icon icon ) {
        String title = App.getInstance().getString(titleId);
        show( title, message, icon );
    }

    public static final void show( String title, int messageId, Icon icon ) {
        String message = App.getInstance().getString(messageId);
        show( title, message, icon );
    }

    public static final void show( int titleId, int messageId, Icon icon ) {
        String title = App.getInstance().getString(titleId);
        String message = App.getInstance().getString(messageId);
        show( title, message, icon );
    }

    public static final void show(String message, Icon icon ) {
        show( null, message, icon );
    }

    public static final void show( int messageId, Icon icon ) {
        String message = App.getInstance().getString(messageId);
        show( null, message, icon );
    }

    public static final void show( int titleId, int messageId ) {
        show( titleId, messageId, Icon.NONE );
    }

    public static final void show( String title, int messageId ) {
        show( title, messageId, Icon.NONE );
    }

    public static final void show( int titleId, String message ) {
        show( titleId, message, Icon.NONE );
    }

    public static final void show( String title, String message ) {
        show( title, message, Icon.NONE );
    }
}
