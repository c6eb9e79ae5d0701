/*
 * Fetches an RSS feed and turns its items into entries on the Feed it was given. getUrl starts
 * from the feed's own URL rather than the shared server base, and adds an after parameter once the
 * feed has a last-update string. parseDocument walks the returned item elements and skips
 * incomplete ones. It passes the rest to the Feed and then reports completion to the listener.
 */
package com.talrorix.labcentral.labapp.webservice;

import android.net.Uri;
import android.text.TextUtils;

import com.talrorix.labcentral.labapp.feed.Feed;
import com.squareup.okhttp.RequestBody;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Webservice endpoint to get XML rss feed.
 */

public class Feeds extends LabEndpoint {

    /**
     * Supplies the URL and the last-update string, and receives each parsed item; the listener can
     * reach the same instance through getFeed.
     */
    private final Feed _feed;

    private static final String TAG_ITEM = "item";
    private static final String TAG_DESCRIPTION = "description";
    private static final String QUERY_PARAMETER_AFTER = "after";

    private static final String TAG_TITLE = "title";
    private static final String TAG_PUB_DATE = "pubDate";
    private static final String TAG_LINK = "link";
    private static final String TAG_GUID = "guid";

    public Feeds(Feed feed, LabEndpointResultListener<Feeds> callback) {
        super(callback);
        this._feed = feed;
    }

    public Feed getFeed() {
        return _feed;
    }

    @Override
    public String getUrl() {
        // Replaces the base-class URL: neither the server base nor getMethodName is used here.
        // getQueryParameters yields at most one entry, so taking the first is enough. Uri.Builder
        // encodes its value and adds it after any query the feed URL already carries.
        Uri uri = Uri.parse(_feed.getUrl()).buildUpon().build();
        Uri.Builder builder = uri.buildUpon();
        Map<String, String> parameters = getQueryParameters();
        if (parameters != null) {
            Map.Entry<String, String> param = parameters.entrySet().iterator().next();
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    @Override
    public String getMethodName() {
        return null;
    }

    @Override
    public String getPostData() {
        return null;
    }

    @Override
    public RequestBody getFormData() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParameters() {
        // A null or empty last-update string means no after parameter, and getUrl then returns the
        // feed URL as parsed.
        if (TextUtils.isEmpty(_feed.getLastUpdateString()))
            return null;
        Map<String, String> parameters = new HashMap<>(1);
        parameters.put(QUERY_PARAMETER_AFTER, _feed.getLastUpdateString());
        return parameters;
    }

    @Override
    public void parseDocument(Document doc) {
        // Starts at the first item anywhere in the document and follows its siblings. Text nodes
        // between items have no children, so all their fields stay empty and the guard below drops
        // them. Inside one item, a repeated tag overwrites the earlier value.
        Node root = doc.getElementsByTagName(TAG_ITEM).item(0);
        for (; root != null; root = root.getNextSibling()) {

            String itemDate = "";
            String itemTitle = "";
            String itemDescription = "";
            String itemLink = "";
            String itemGuid = "";

            Node child = root.getFirstChild();
            for (; child != null; child = child.getNextSibling()) {
                if (Node.ELEMENT_NODE == child.getNodeType()) {
                    switch (child.getNodeName()) {
                        case TAG_PUB_DATE:
                            itemDate = child.getTextContent();
                            break;
                        case TAG_TITLE:
                            itemTitle = child.getTextContent();
                            break;
                        case TAG_DESCRIPTION:
                            itemDescription = child.getTextContent();
                            break;
                        case TAG_LINK:
                            itemLink = child.getTextContent();
                            break;
                        case TAG_GUID:
                            itemGuid = child.getTextContent();
                            break;
                    }
                }
            }
            // An item needs a guid and a pubDate plus a title or a description. For example, an
            // item with guid, pubDate and title but no description is added with an empty
            // description.
            if (TextUtils.isEmpty(itemGuid) || TextUtils.isEmpty(itemDate) || (TextUtils.isEmpty(itemDescription) && TextUtils.isEmpty(itemTitle)))
                continue;
            _feed.addItem(itemGuid, itemTitle, itemDescription, itemLink, itemDate);
        }
        onPostExecute(Feeds.this);
    }
}
