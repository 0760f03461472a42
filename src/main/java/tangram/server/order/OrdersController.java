/*
 * Serves two order pages. One lists a day's orders with the previous and next dates for
 * navigation. The other sends one order to the default printer using a fixed report template and
 * then shows the ordersPrinted view.
 */
package tangram.server.order;

import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

import tangram.lib.Convert;
import tangram.lib.data.DataBuffer;

@Controller
@RequestMapping
public class OrdersController {

    @Autowired
    private OrderService orderService;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @GetMapping("api/listorders")
    public String listOrders(Model model, @RequestParam(name = "date", required = false) String dateString) {
        // The default argument of Convert.toLocalDate supplies today's date when no date parameter
        // is sent.
        var date = Convert.toLocalDate(dateString, LocalDate.now());
        logger.debug("running listOrders request, prm=" + dateString + ", date=" + date);

        List<DataBuffer> orders = orderService.listOrders(date);
        model.addAttribute("date", date);
        model.addAttribute("dateprev", date.minusDays(1));
        model.addAttribute("datenext", date.plusDays(1));
        model.addAttribute("orders", orders);
        return "ordersList";
    }

    @GetMapping("api/printorder")
    public String printOrder(Model model, @RequestParam String id) throws Exception {
        model.addAttribute("xx", id);
        orderService.printOrder(id, "reports/obp311_explist_mn.jrxml");
        return "ordersPrinted";
    }
}
