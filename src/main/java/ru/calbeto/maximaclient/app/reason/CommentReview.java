/*
 * Review holding a free-text comment, with id, score and order all 0; its localized text is one
 * fixed string resource, whatever the comment says.
 */
package ru.calbeto.maximaclient.app.reason;

import android.content.res.Resources;

import ru.calbeto.maximaclient.org458.disp2.R;

public class CommentReview extends Review {

    public String comment = "";

    public CommentReview(String comment) {
        super(0, 0, 0, comment);
    }

    @Override
    public String getLocalizedText(Resources resources) {
        return resources.getString(R.string.complited_order__score_comment_other);
    }

    @Override
    public String getShownText() {
        return comment;
    }
}
