/*
 * Immutable message naming an order and the action to take on it, either print or notify.
 */
package tangram.server.order;

public record OrderEvent(OrderEvent.TYPE type, String orderId)
{
    public enum TYPE { PRINT, NOTIFY }

    @Override
    public String toString()
    {
        return "OrderEvent {type=" + type + " orderId=" + orderId + "}";
    }
}
