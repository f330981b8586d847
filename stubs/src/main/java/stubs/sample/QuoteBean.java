/*
 * Stand-in application code of the sample system: the bean of the quote provider role. It answers
 * a quote request with the price configured for the symbol, or with the UnknownSymbol fault.
 */
package stubs.sample;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.application.spring.MyOperation;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.component.intrface.rt.FaultContext;
import org.mibetix.specification.eoa.component.intrface.rt.MessageContext;
import org.mibetix.specification.eoa.component.message.rt.Content;
import org.mibetix.specification.eoa.component.message.rt.Message;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.engine.RoleBean;

public class QuoteBean implements RoleBean {

    public static final String NAMESPACE = "urn:sample:quotes";
    public static final QName UNKNOWN_SYMBOL = new QName(NAMESPACE, "UnknownSymbol");

    private final Map<String, BigDecimal> prices = new HashMap<String, BigDecimal>();

    public void setPrices(Map<String, String> prices) {
        for (Map.Entry<String, String> price : prices.entrySet()) {
            this.prices.put(price.getKey(), new BigDecimal(price.getValue()));
        }
    }

    public void receive(MyOperation operation, ActionContext request) throws Exception {
        NodeList symbols = request.getMessage().getContent().getElementsByTagNameNS(NAMESPACE, "symbol");
        String symbol = symbols.getLength() == 0 ? null : symbols.item(0).getTextContent().trim();
        BigDecimal price = prices.get(symbol);
        if (price == null) {
            FaultContext fault = operation.createFaultAction(UNKNOWN_SYMBOL);
            fault.getMessage().setContent(content(fault.getMessage(), "q:UnknownSymbol", symbol, null));
            operation.sendResponse(fault);
            return;
        }
        MessageContext response = operation.createResponseAction();
        response.getMessage().setContent(content(response.getMessage(), "q:Quote", symbol, price));
        operation.sendResponse(response);
    }

    private static Content content(Message message, String name, String symbol, BigDecimal price) {
        Content content = message.createContent(name, NAMESPACE);
        Element element = message.createElementNS(NAMESPACE, "q:symbol");
        element.setTextContent(symbol);
        content.appendChild(element);
        if (price != null) {
            element = message.createElementNS(NAMESPACE, "q:price");
            element.setTextContent(price.toPlainString());
            content.appendChild(element);
        }
        return content;
    }
}
