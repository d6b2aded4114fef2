// Stand-in for the PDF SDK's comment record: id (a), text (b), author (c) and date of one comment.
package commentdata;

import java.util.Date;

public final class CommentData {
    public final String a;
    public final String b;
    public final String c;
    private final Date date;

    public CommentData(String id, String text, String author, Date date) {
        this.a = id;
        this.b = text;
        this.c = author;
        this.date = date;
    }

    public Date a() {
        return date;
    }
}
