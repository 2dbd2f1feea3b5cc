/*
 * Builds the payload of a quote request: sendables grouped by attribute name, plus a customer
 * name, an external token id and three account fields. quoteByReferences is the only way to create
 * a quote; it wraps each recap that has furniture in a QuoteFurnitureByReference and derives the
 * customer name. setEcolixAccountInfo can fill the account fields afterwards, and toSimpleMap
 * flattens everything into one map of plain values.
 */
package com.talrerel.osmose.core.model.objects.server.upload;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;

import java.util.List;
import java.util.Map;

public class Quote {

    private final String external_token_id;
    private final String customerName;
    /**
     * The three account fields start as empty strings, not null, so toSimpleMap sends "" for them
     * until setEcolixAccountInfo is called.
     */
    private String ecolixLogin;
    private String ecolixPassword;
    private String ecolixStoreCode;
    private final List<Sendable> sendables;

    private Quote(List<Sendable> sendables, String customerName, String external_token_id) {
        this.ecolixLogin = "";
        this.ecolixPassword = "";
        this.ecolixStoreCode = "";

        // An empty token id and an empty customer name are turned into null, so the payload
        // carries null for both forms of "none".
        if (external_token_id == null || external_token_id.isEmpty())
            external_token_id = null;

        this.external_token_id = external_token_id;
        this.sendables = sendables;

        if (customerName == null || customerName.isEmpty())
            customerName = null;

        this.customerName = customerName;
    }

    /**
     * Creates a new quote in which the furnitures are sent by reference.
     * The customer name is taken from the project when all the furnitures
     * belong to the same project.
     *
     * @param services
     *     The recap views of the furnitures to quote
     * @param external_token_id
     *     The external token id (null or empty for none)
     * @return The new Quote Object
     */
    public static Quote quoteByReferences(List<ProjectRecapView> services, String external_token_id) {
        List<Sendable> sendables = Lists.newArrayList();

        boolean containsOneProjectOnly = true;
        Project project = null;
        for (ProjectRecapView service : services) {
            // Recaps whose configuration has no furniture are skipped entirely. Projects are
            // compared by reference, so two distinct Project objects count as different projects
            // even when equal.
            if (service.getConfiguration().hasFurniture()) {
                if (project == null) {
                    project = service.project();
                } else if (project != service.project()) {
                    containsOneProjectOnly = false;
                }


                sendables.add(new QuoteFurnitureByReference(
                    service.getConfiguration(),
                    service.getQuantity()
                                                           )
                );
            }
        }

        String customerName = null;

        // A customer name is set only when every quoted recap comes from one project and that
        // project has a CUSTOMER_NAME tag; mixed projects or no furniture leave it null.
        if (containsOneProjectOnly && project != null) {
            Optional<LocalTag> tag = project.firstTagOfCategory(LocalTag.ProjectTagCategory.CUSTOMER_NAME);

            if (tag.isPresent()) {
                customerName = tag.get().name();
            }
        }

        return new Quote(sendables, customerName, external_token_id);
    }

    /**
     * Values are stored as given, with no null check, replacing the empty-string defaults.
     */
    public final void setEcolixAccountInfo(String ecolixLogin, String ecolixPassword, String ecolixStoreCode) {
        this.ecolixLogin = ecolixLogin;
        this.ecolixPassword = ecolixPassword;
        this.ecolixStoreCode = ecolixStoreCode;
    }

    public final Map<String, Object> toSimpleMap() {
        Map<String, Object> objectToSend = Maps.newHashMap();

        objectToSend.put("external_token_id", this.external_token_id);
        objectToSend.put("customer", this.customerName);
        objectToSend.put("ecolix_login", this.ecolixLogin);
        objectToSend.put("ecolix_password", this.ecolixPassword);
        objectToSend.put("ecolix_storecode", this.ecolixStoreCode);

        // Groups sendables under their attribute name, so two QuoteFurnitureByReference sendables
        // that each return one map produce "furnitures" holding a list of two maps.
        Map<String, List<Map<String, Object>>> mapToInsert = Maps.newHashMap();
        List<Map<String, Object>> filteredMapsSoFar;

        for (Sendable sendable : sendables) {
            filteredMapsSoFar = mapToInsert.get(sendable.attributeName());
            if (filteredMapsSoFar == null) {
                filteredMapsSoFar = Lists.newArrayList();
                mapToInsert.put(sendable.attributeName(), filteredMapsSoFar);
            }

            filteredMapsSoFar.addAll(sendable.toSimpleMaps());
        }

        // Groups are put after the five fixed keys, so a group named like one of them would
        // replace that value.
        for (Map.Entry<String, List<Map<String, Object>>> simpleEachMapEntry : mapToInsert.entrySet()) {
            objectToSend.put(simpleEachMapEntry.getKey(), simpleEachMapEntry.getValue());
        }

        return objectToSend;
    }
}
