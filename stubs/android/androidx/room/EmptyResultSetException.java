// Stand-in for Room's RxJava 2 module (room-rxjava2 is not served here): the error a Single query
// gives when it finds no row.
package androidx.room;

public class EmptyResultSetException extends RuntimeException {
    public EmptyResultSetException(String message) {
        super(message);
    }
}
