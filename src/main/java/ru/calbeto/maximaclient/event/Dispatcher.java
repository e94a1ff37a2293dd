package ru.calbeto.maximaclient.event;

/**
 * Starts alive. A dead one is removed from the service's handlers; each subclass decides whether
 * handle looks at the flag.
 */
public abstract class Dispatcher {

    boolean dead = false;

    public abstract void handle( Envelope ev );

    public void setDead( boolean value ) {
        dead = value;
    }

    public boolean isDead() {
        return dead;
    }
}
