/*
 * Spring listeners for application events: order events are routed by type, with PRINT going to
 * printing, and plain String events are logged around a five-second pause. Both listeners are
 * @Async, so publishers do not wait for them.
 */
package tangram.server.order;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import tangram.lib.Sys;

@Component
public class OrderEvents
{
    private final OrderService orderService;
    private final Logger logger = LoggerFactory.getLogger(getClass());


    public OrderEvents(OrderService orderService)
    {
        this.orderService = orderService;
    }


    @Async
    @EventListener
    void sendMsgEvent(String message)
    {
        logger.debug("STRING EVENT RECEIVED: " + message);

        // Holds the listener thread for 5000 ms between the two log lines.
        Sys.sleep(5000L);

        logger.debug("STRING EVENT FINISHED: " + message);
    }


    @Async
    @EventListener
    void orderEventHandler(OrderEvent event)
    {
        logger.debug("Order Event Received " + event);

        // Exceptions raised inside the switch, such as a failed print, are caught and logged
        // together with the event.
        try
        {
            switch (event.type())
            {
                case PRINT:
                    // Printing always uses this fixed report template.
                    orderService.printOrder(event.orderId(), "reports/obp311_explist_mn.jrxml");
                    break;
                case NOTIFY:
                    logger.debug("ORDER NOTIFICATION is not ready yet ...");
                    break;
                default:
                    logger.error("ILLEGAL OrderEvent type [%s]".formatted(event.type()));
                    break;
            }
        }
        catch (Exception e)
        {
            logger.error(event.toString() + " " + e.getMessage());
        }
    }
}
