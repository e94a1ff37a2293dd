/*
 * Callbacks for finishing a trip rating: submit the cab score with the chosen reviews, share a
 * message to a social network, clear, and supply the order used for sharing.
 */
package ru.calbeto.maximaclient.app.reason;

import java.util.List;

import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.order.Trip;

public interface ShareCallback {

    enum SocialNetwork {
        Unknown,
        Twitter,
        FB,
        VK
    }

    void submit(Trip trip, float cabScore, List<Review> reviews);

    void share(SocialNetwork network, String message);

    void clear();

    Order2 getShareOptions();



}
