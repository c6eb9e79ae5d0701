/*
 * Downloads the lab's beacon configuration file and rebuilds the stored beacons from it.
 * parseDocument first deletes all LabBeacon rows. Then, inside one ActiveAndroid transaction, it
 * saves a LabBeacon for each Beacon element and a LabService for each Service element beneath it,
 * and finally passes itself to onPostExecute. The request is a fixed file path and returns null
 * for query parameters, post data and form data.
 */
package com.talrorix.labcentral.labapp.webservice;

import com.talrorix.labcentral.labapp.beacon.LabBeacon;
import com.talrorix.labcentral.labapp.beacon.LabService;
import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.squareup.okhttp.RequestBody;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lab configuration file with Beacon information.  Replaces the stored beacons and their services
 * with the ones read from the file.
 */
public class Beacons extends LabEndpoint {
    private final static String METHOD_NAME = "ManageLabFiles/iBeacon/default.xml";
    private static final String TAG_BEACON = "Beacon";
    private static final String TAG_NAME = "Name";
    private static final String TAG_UUID = "UUID";
    private static final String TAG_MAJOR = "Major";
    private static final String TAG_MINOR = "Minor";
    private static final String TAG_SERVICE = "Service";
    private static final String TAG_TYPE = "Type";
    private static final String TAG_URL = "URL";

    public Beacons(LabEndpointResultListener<Beacons> labEndpointResultListener) {
        super(labEndpointResultListener);
    }

    @Override
    public void parseDocument(final Document document) {
        // We delete all beacons and create new ones from the file we just got.

        new Delete().from(LabBeacon.class).execute();

        // Only the saves below are grouped in the transaction; the delete above runs before
        // beginTransaction.
        ActiveAndroid.beginTransaction();
        try {
            final NodeList beaconNodes = document.getDocumentElement().getElementsByTagName(TAG_BEACON);
            for (int i = 0; i < beaconNodes.getLength(); i++) {
                final NodeList beaconSubNodes = beaconNodes.item(i).getChildNodes();
                String uuid = null;
                String major = null;
                String minor = null;
                String name = null;
                // Beacon fields are read from direct children by exact tag name. A missing field
                // stays null and a repeated one keeps the last value. Service elements match none
                // of these tags, so their nested Name is not read here.
                for (int j = 0; j < beaconSubNodes.getLength(); ++j) {
                    final Node beaconSubNode = beaconSubNodes.item(j);
                    switch (beaconSubNode.getNodeName()) {
                        case TAG_NAME:
                            name = beaconSubNode.getTextContent();
                            break;
                        case TAG_UUID:
                            uuid = beaconSubNode.getTextContent();
                            break;
                        case TAG_MAJOR:
                            major = beaconSubNode.getTextContent();
                            break;
                        case TAG_MINOR:
                            minor = beaconSubNode.getTextContent();
                            break;
                    }
                }
                // uuid, major and minor are passed as the raw strings from the file, and each is
                // null when its tag is absent.
                final LabBeacon beacon = LabBeacon.getOrCreate(uuid, major, minor);
                beacon.setName(name);
                beacon.save();

                // Service elements are found at any depth under this beacon, and each one produces
                // one new LabService built with this beacon and saved.
                final NodeList labServices = ((Element) beaconNodes.item(i)).getElementsByTagName(TAG_SERVICE);
                for (int k = 0; k < labServices.getLength(); ++k) {
                    final NodeList serviceSubNodes = labServices.item(k).getChildNodes();
                    // A service without a Name child gets no name.
                    name = null;
                    String type = null;
                    String url = null;
                    for (int l = 0; l < serviceSubNodes.getLength(); ++l) {
                        final Node serviceSubNode = serviceSubNodes.item(l);
                        switch (serviceSubNode.getNodeName()) {
                            case TAG_TYPE:
                                type = serviceSubNode.getTextContent();
                                break;
                            case TAG_NAME:
                                name = serviceSubNode.getTextContent();
                                break;
                            case TAG_URL:
                                url = serviceSubNode.getTextContent();
                                break;
                        }
                    }
                    new LabService(beacon, type, name, url).save();
                }
            }

            // Reached only if every save completed without throwing. Otherwise endTransaction in
            // the finally block ends the transaction without it being marked successful, so the
            // beacon and service saves are not committed, and the exception propagates before
            // onPostExecute.
            ActiveAndroid.setTransactionSuccessful();

        } finally {
            ActiveAndroid.endTransaction();
        }

        onPostExecute(this);
    }

    @Override
    protected String getMethodName() {
        return METHOD_NAME;
    }

    @Override
    public String getPostData() {
        return null;
    }

    @Override
    protected Map<String, String> getQueryParameters() {
        return null;
    }

    @Override
    public RequestBody getFormData() {
        return null;
    }
}
