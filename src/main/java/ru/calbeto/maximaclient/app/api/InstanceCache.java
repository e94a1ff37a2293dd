/*
 * Keeps a process-wide list of CachedInstance entries, guarded by one lock object, and fetches
 * missing entries from the server. fetchInstance returns a cached entry at once; otherwise it
 * marks the city/zone pair in pendingRequests, sends an asynchronous request and returns null. The
 * response callback replaces any matching entry, saves the new one to ConnectionsStore, clears the
 * pending mark and notifies the listener. Lookups scan the list in order and return the first
 * match. storeInstance and removeInstance also write to ConnectionsStore, and reload reads the
 * list back from it.
 */
package ru.calbeto.maximaclient.app.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.db.ConnectionsStore;
import ru.calbeto.maximaclient.event.CommandResult;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.util.net.IdGenerator;
import ru.calbeto.maximaclient.response.OrganizationResponse;
import ru.calbeto.util.geo.GeoUtils;
import ru.calbeto.util.log.LogUtils;

public final class InstanceCache
{
	/**
	 * Receives the outcome of a fetchInstance call that had to go to the server.
	 */
	public interface Listener
    {
		void onInstance(final CachedInstance instance);
		void onError(final Envelope envelope);
	}
	
	private static InstanceCache instance;
	Vector<CachedInstance> instances=new Vector<CachedInstance>();
	final Object lock=new Object();

    /**
     * Maps a cityId to the zone ids with a request in flight; fetchInstance checks it so the same
     * pair is not requested twice at once.
     */
    HashMap<Integer, Vector<Integer>> pendingRequests=new HashMap<Integer, Vector<Integer>>();

	public static synchronized InstanceCache getInstance() {
		if (instance==null)
			instance=new InstanceCache();
        return instance;
	}

    /**
     * zoneId is a boxed Integer, so Vector.remove(Object) drops that value rather than the element
     * at that index; the city key stays in the map even when its vector becomes empty.
     */
    private void removePending(Integer cityId, Integer zoneId) {
        synchronized (lock) {
            if (pendingRequests.containsKey(cityId) && pendingRequests.get(cityId).contains(zoneId))
            pendingRequests.get(cityId).remove(zoneId);
        }
    }

	public CachedInstance findInstance(int cityId, int zoneId) {
        synchronized (lock) {
            for(CachedInstance i: instances) {
                if (i.zoneId == zoneId && i.cityId == cityId)
                    return i;
            }
            return null;
        }
    }

    /**
     * Returns the first entry that is either over five minutes past its fetchedAt or due under
     * needsRefresh, or null when there is none.
     */
    public CachedInstance findStaleInstance(Vector<Trip> trips) {
        synchronized (lock) {
            for (CachedInstance i : instances) {
                if (i.isStale() || i.needsRefresh(trips))
                    return i;
            }
            return null;
        }
    }

    /**
     * An empty or invalid location gives null without taking the lock; otherwise the first entry
     * in list order whose radius covers the location wins, and entries without coords or radius
     * match anything.
     */
    public CachedInstance findNearby(GeoPoint2 location) {
        if (GeoPoint2.isEmpty(location) || GeoUtils.isInvalidCoordinate(location.latitude, location.longitude))
            return null;
        synchronized (lock) {
            for (CachedInstance i : instances) {
                if (i.isWithinRadius(location))
                    return i;
            }
            return null;
        }
    }

    /**
     * When no position is saved, returns AppConfig.buildCurrentMarker() with no lookup; otherwise
     * the trip's originId and destId are used as city and zone.
     */
    public CachedInstance fetchInstance(final Trip data, final Listener listener) {
        if (!AppConfig.positionSaved)
            return AppConfig.buildCurrentMarker();
        return fetchInstance(data, data.originId, data.destId, listener);
    }

    public CachedInstance fetchInstance(final Trip trip, final int cityId, final int zoneId, final InstanceCache.Listener listener)
	{
        // The pair (0, 0) is never requested.
        if (cityId == 0 && zoneId == 0)
            return null;

		// The pending check, cache lookup and pending mark all happen under one hold of the lock,
		// so two callers cannot both start a request for the same pair.
		synchronized (lock) {
            if (pendingRequests.containsKey(cityId) && pendingRequests.get(cityId).contains(zoneId))
                return null;

            CachedInstance inst = findInstance(cityId, zoneId);

            if (inst != null)
                return inst;

            if (!pendingRequests.containsKey(cityId))
                pendingRequests.put(cityId, new Vector<Integer>());
            pendingRequests.get(cityId).add(zoneId);
        }

        final long requestId=IdGenerator.nextLongId();
		RequestListener l=new RequestListener() {
			@Override
			public void onResult(long requestId, Object response) {
				try {
					OrganizationResponse org = OrganizationResponse.fromObject(response);
					if (org.isError())
						onFailure(requestId, org.getMessage(), response);
					else {
                        CachedInstance i;
                        synchronized(lock) {
                            // Removes at most one old entry, matching either the requested pair or
                            // the pair named in the response, which may differ from the request.
                            for (int idx=0; idx<instances.size(); idx++) {
                                CachedInstance inst=instances.get(idx);
                                if ((inst.zoneId==zoneId && inst.cityId==cityId) ||
                                        (inst.zoneId==org.idDestination && inst.cityId==org.idOrigin)) {
                                    instances.removeElement(inst);
                                    break;
                                }
                            }
                            // The new entry takes the current time as its creation time, and the
                            // response's searchMode is stored as its retry count.
                            i = new CachedInstance(org.idOrigin, org.idDestination, org.address, org.location, org.radius, System.currentTimeMillis(), org.bonusFactor);
                            i.setRetryCount(org.searchMode);
                            instances.add(i);
                            ConnectionsStore.getInstance().saveConnection(i);
                            // removePending takes the lock again while it is already held, which
                            // works because Java monitors are reentrant.
                            removePending(cityId, zoneId);
                        }
						if (listener!=null) {
                            // When a trip was given, the listener gets onError with an Envelope of
                            // code 23 carrying the trip, and then onInstance.
                            if (trip!=null)
                                listener.onError(new Envelope(23, trip));
							listener.onInstance(i);
                        }
					}
				} catch (Exception e) {
					// Any exception in this handler, including one thrown by the listener, clears
					// the pending mark and is reported through onError with the exception message.
					LogUtils.logError(e);
                    removePending(cityId, zoneId);
					if (listener!=null)
						listener.onError(new CommandResult(requestId, response, true, e.getMessage()));
				}
			}

			@Override
			public void onFailure(long requestId, String message, Object response) {
				LogUtils.logWarning(message);

                // the request stays pending on a missing server address or a socket timeout
                if (!RequestParams.isNoServerAddress(message) && !RequestParams.isSocketTimeout(message))
                    removePending(cityId, zoneId);

				if (listener!=null)
					listener.onError(new CommandResult(requestId, response, true, message));
			}
		};

		// The request goes to the current server address; this method returns null at once and the
		// result arrives later through l.
		RequestParams.getSender().requestCounts(requestId, AppConfig.currentAddress, cityId, zoneId, l);
        return null;
	}

    /**
     * Returns null when the key is absent; otherwise the stored string is parsed by Trip.parse.
     */
    public Trip readLastKnown(SharedPreferences prefs) {
        if (prefs.contains("last_known_maxima_instance"))
            return Trip.parse(prefs.getString("last_known_maxima_instance",""));
        return null;
    }

    public final void setInstances(Context context, Vector<CachedInstance> instances) {
        synchronized(lock) {
            this.instances=instances;
        }
    }

    /**
     * Stores the city/zone pair with 0 as the third value and writes synchronously with commit; a
     * null instance writes nothing.
     */
    public void saveLastKnown(SharedPreferences prefs, CachedInstance instance) {
        if (instance != null) {
            Trip data = new Trip(instance.cityId, instance.zoneId, 0);
            prefs.edit().putString("last_known_maxima_instance", data.toString()).commit();
        }
    }

    /**
     * Replaces at most one entry with the same city and zone, appends the new one at the end and
     * saves it to ConnectionsStore, all while holding the lock.
     */
    public void storeInstance(CachedInstance instance) {
        synchronized(lock) {
            for (int idx=0; idx<instances.size(); idx++) {
                CachedInstance inst=instances.get(idx);
                if (inst.zoneId==instance.zoneId && inst.cityId==instance.cityId) {
                    instances.removeElement(inst);
                    break;
                }
            }
            instances.add(instance);
            ConnectionsStore.getInstance().saveConnection(instance);
        }
    }

    /**
     * Returns the shared vector itself, so later changes made by this class show through it.
     */
    public Vector<CachedInstance> getInstances() {
        synchronized(lock) {
            return instances;
        }
    }

    /**
     * Matches by identity or by the same city, zone and case-insensitive server address, and
     * touches only the first match.
     */
    public void touchInstance(CachedInstance instance) {
        synchronized(lock) {
            for (CachedInstance i:instances) {
                if (i==instance ||
                        (i.cityId==instance.cityId && i.zoneId==instance.zoneId && instance.serverAddress.equalsIgnoreCase(i.serverAddress))) {
                    i.touch();
                    break;
                }
            }
        }
    }

    /**
     * Replaces the list with the one kept in the connections store.
     */
    public void reload() {
        synchronized(lock) {
            instances = ConnectionsStore.getInstance().getConnections();
        }
    }

    /**
     * Empties the current vector in place, so a vector passed to setInstances or taken from
     * getInstances is emptied too.
     */
    public void clear() {
        synchronized(lock) {
            instances.removeAllElements();
        }
    }

    public void removeInstance(CachedInstance item) {
        synchronized(lock) {
            // Walks backward so that removing by index does not skip the next element; every match
            // is deleted from ConnectionsStore and from the list.
            for (int i=instances.size()-1; i>=0; i--) {
                CachedInstance ins=instances.get(i);
                if (ins==item ||
                        (ins.cityId==item.cityId && ins.zoneId==item.zoneId && item.serverAddress.equalsIgnoreCase(ins.serverAddress))) {
                    ConnectionsStore.getInstance().deleteConnection(instances.elementAt(i));
                    instances.remove(i);
                }
            }
        }
    }
}
