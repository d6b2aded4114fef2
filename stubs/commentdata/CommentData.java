// Stand-in for the PDF SDK's comment record: id, text, author and date of one comment.
package commentdata;

import java.util.Date;

public final class CommentData {
    public final String id;
    public final String text;
    public final String author;
    private final Date date;

    public CommentData(String id, String text, String author, Date date) {
        this.id = id;
        this.text = text;
        this.author = author;
        this.date = date;
    }

    public Date getDate() {
        return date;
    }
}
