/*
 * Holds application data elements grouped by qualified element name and converts them to and from
 * one DOM wrapper element. Data enters through addApplicationData, through a whole map, or through
 * valueOf parsing a wrapper; toElement writes every stored element back under a single wrapper.
 * The map is created lazily, and the getter, setter, adder and toElement are synchronized on the
 * instance, while getSize is not.
 */
package org.mibetix.specification.eoa.ext.feature.ws.appdata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.intrface.rt.MessageModule;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ApplicationDataModule extends MessageModule {

    /**
     * The class name also serves as the XML namespace URI of the wrapper element, and valueOf
     * checks incoming elements against it.
     */
    public static final String TYPE = ApplicationDataModule.class.getName();

    public static final QName MODULE_ELEMENT = new QName(TYPE, "ApplicationData");

    /**
     * Maps each namespace-and-local-name QName to the set of data items with that name; it stays
     * null until it is first needed or set.
     */
    private Map<QName, Set<ApplicationData>> applicationData;

    /*
     * Default constructor.
     */
    public ApplicationDataModule() {
        super();
    }

    public ApplicationDataModule(Map<QName, Set<ApplicationData>> applicationData) {
        super();
        this.applicationData = applicationData;
    }

    @Override
    public String getNamespace() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public synchronized Element toElement(Document ownerDocument) {
        // A map with no keys produces no element at all, but a map holding only empty sets still
        // produces an empty wrapper.
        if (applicationData == null || applicationData.size() == 0)
            return null;
        Element wrapper = ownerDocument.createElementNS(TYPE, "eoa:ApplicationData");
        for (Set<ApplicationData> set : applicationData.values()) {
            for (Iterator<ApplicationData> iterator = set.iterator(); iterator.hasNext();) {
                // importNode copies each subtree into ownerDocument and leaves the source node in
                // its own document.
                Element element = iterator.next();
                wrapper.appendChild(ownerDocument.importNode(element, true));
            }
        }
        return wrapper;
    }

    public synchronized Map<QName, Set<ApplicationData>> getApplicationData() {
        // Returns the live map, so callers can change the module's contents directly through it.
        if (applicationData == null)
            applicationData = new HashMap<QName, Set<ApplicationData>>();
        return applicationData;
    }

    public synchronized void setApplicationData(Map<QName, Set<ApplicationData>> applicationData) {
        if (applicationData == null)
            throw new IllegalArgumentException("applicationData null");
        this.applicationData = applicationData;
    }

    public synchronized void addApplicationData(ApplicationData applicationData) {
        if (applicationData == null)
            throw new IllegalArgumentException("applicationData null");
        Map<QName, Set<ApplicationData>> map = getApplicationData();
        // Grouping key is namespace URI plus local name: two items named {urn:x}a share one set
        // and an item named {urn:x}b opens a second; duplicates within a set follow HashSet
        // equality.
        QName name = new QName(applicationData.getNamespaceURI(), applicationData.getLocalName());
        Set<ApplicationData> set = map.get(name);
        if (set == null) {
            set = new HashSet<ApplicationData>();
            map.put(name, set);
        }
        set.add(applicationData);
    }

    /**
     * Counts distinct names, not items, so the example above gives 2 even though three items are
     * stored.
     */
    public int getSize() {
        if (applicationData == null)
            return 0;
        return applicationData.size();
    }

    public static ApplicationDataModule valueOf(Element element) {
        // Only the namespace is checked, so any local name under TYPE is accepted as a wrapper.
        if (element == null || !TYPE.equals(element.getNamespaceURI()))
            throw new IllegalArgumentException("Expected element of type " + new QName(TYPE, "module"));
        Map<QName, Set<ApplicationData>> applicationData = null;
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            // Text, comment and other non-element children are skipped; each element child must
            // already be an ApplicationData node, or parsing fails.
            if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element child = (Element) nodeList.item(i);
            if (child instanceof ApplicationData) {
                if (applicationData == null)
                    applicationData = new HashMap<QName, Set<ApplicationData>>();
                QName elementName = new QName(child.getNamespaceURI(), child.getLocalName());
                Set<ApplicationData> set = applicationData.get(elementName);
                if (set == null) {
                    set = new HashSet<ApplicationData>();
                    applicationData.put(elementName, set);
                }
                set.add((ApplicationData) child);
            } else
                throw new IllegalArgumentException(
                        "Wrapper element must contain instances of " + ApplicationData.class.getName() + " only.");
        }
        ApplicationDataModule result = new ApplicationDataModule();
        // An empty wrapper leaves the map null, so the result reports size 0 and toElement returns
        // null for it.
        if (applicationData != null)
            result.setApplicationData(applicationData);
        return result;
    }

}
