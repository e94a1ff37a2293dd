/*
 * Forwards each envelope to an Android Handler, so delivery happens on that handler's looper
 * thread rather than on the caller's thread.
 */
package ru.calbeto.maximaclient.event;

import android.os.Handler;
import android.os.Message;

public class HandlerDispatcher extends Dispatcher {

    Handler handler;

    public HandlerDispatcher( Handler v ) {
        handler = v;
    }

    @Override
    public void handle( Envelope ev ) {
      // The message's what is 0 and its obj is the envelope; the dead flag is not checked here.
      Message message = handler.obtainMessage( 0, ev );
      handler.sendMessage( message );
    }

    public Handler getHandler() {
      return handler;
    }
}
