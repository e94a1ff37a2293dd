package ru.calbeto.maximaclient.event;

/**
 * Starts disabled. Each subclass decides whether handle looks at the flag.
 */
public abstract class Dispatcher {

    boolean enabled = false;

    public abstract void handle( Envelope ev );

    public void setEnabled( boolean value ) {
        enabled = value;
    }

    public boolean isDead() {
        return enabled;
    }
}
