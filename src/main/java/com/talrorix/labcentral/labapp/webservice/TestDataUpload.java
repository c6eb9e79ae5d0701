/*
 * Uploads a data file with its test cell, project and id as a multipart form and checks the
 * server's XML reply. getFormData builds the body from the constructor values, and parseDocument
 * accepts the reply only if the first ret element has an err child element whose text is exactly
 * OK. On success it posts this object with onPostExecute; otherwise it calls onError. No query
 * parameters or post data are supplied.
 */
package com.talrorix.labcentral.labapp.webservice;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import timber.log.Timber;

public class TestDataUpload extends LabEndpoint {

    private static final String FORM_PART_FILE = "file";
    private static final MediaType MULTIPART = MediaType.parse("multipart/form-data");
    private static final String FORM_PART_TEST_CELL = "TestCell";
    private static final String FORM_PART_PROJECT = "project";
    private static final String FORM_PART_HDR0 = "hdr0";
    private static final String FORM_VALUE_HDR0 = "TestRequest";
    private static final String FORM_PART_VAL0 = "val0";
    private static final String TAG_RET = "ret";
    private static final String TAG_ERR = "err";
    private static final String VALUE_OK = "OK";
    private static final String METHOD_NAME = "QUERY_DATAFILE_UPLOAD";

    /**
     * Set once by the constructor: filePath is the file read from disk, fileName the name sent
     * with it, deviceName the TestCell form value and id the val0 value.
     */
    private String _filePath;
    private  String _projectName;
    private String _id;
    private String _fileName;
    private String _deviceName;

public TestDataUpload(LabEndpointResultListener<TestDataUpload> resultListener, String filePath, String projectName, String id, String file, String deviceName){
    super(resultListener);
    _filePath = filePath;
    _projectName = projectName;
    _id = id;
    _fileName = file;
    _deviceName = deviceName;

}

    @Override
    public void parseDocument(Document xmlDocument) {
        // Only the first ret element is examined; a reply without one goes to onError.
        Node ret = xmlDocument.getElementsByTagName(TAG_RET).item(0);
        if (ret == null) {
            onError("Required response <ret><err>OK</err></ret> not found");
            return;
        }
        NodeList nodes = ret.getChildNodes();
        // ensure there is an <ret><err>OK</err></ret> response
        for (int n=0; n<nodes.getLength(); n++) {
            Node node = nodes.item(n);
            // Matching is exact and case-sensitive, so ok, or OK with surrounding whitespace,
            // fails; text and other non-element children are skipped.
            if (node.getNodeType() == Node.ELEMENT_NODE && TAG_ERR.equals(node.getNodeName()) && VALUE_OK.equals(node.getTextContent())) {
                onPostExecute(this);
                return;
            }
        }
        onError("Required response <ret><err>OK</err></ret> not found");
    }

    @Override
    public RequestBody getFormData() {
        // Each constructor value is logged at debug level before the body is built.
        Timber.d( "myMessage full path&file %s", _filePath);
        Timber.d( "myMessage  project_Name  %s", _projectName);
        Timber.d( "myMessage     test_id    %s", _id);
        Timber.d( "myMessage     fileName   %s", _fileName);
        Timber.d( "myMessage     deviceName %s", _deviceName);
        // The file part carries fileName as its name and the content of the file at filePath,
        // typed multipart/form-data; hdr0 always carries TestRequest, while val0 carries the id.
        return new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart(FORM_PART_FILE, _fileName, RequestBody.create(MULTIPART, new File(_filePath)))
                .addFormDataPart(FORM_PART_TEST_CELL, _deviceName)
                .addFormDataPart(FORM_PART_PROJECT, _projectName)
                .addFormDataPart(FORM_PART_HDR0, FORM_VALUE_HDR0)
                .addFormDataPart(FORM_PART_VAL0, _id)
                .build();
    }

    @Override
    public Map<String, String> getQueryParameters() {
        return null;
    }

    @Override
    public String getMethodName() {
        return METHOD_NAME;
    }

    @Override
    public String getPostData() {
        return null;
    }
}
