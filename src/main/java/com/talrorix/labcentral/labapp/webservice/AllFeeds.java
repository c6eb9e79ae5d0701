/*
 * Builds the paged, optionally filtered ViewFeeds request and parses its XML reply into Feed
 * objects plus total and matched counts. getQueryParameters sends the page, page size and filter
 * given to the constructor. parseDocument walks the root's direct children, fills _total, _matched
 * and _feeds, and then passes itself to onPostExecute. The getters read this parsed state, so they
 * return defaults until parseDocument has run.
 */
package com.talrorix.labcentral.labapp.webservice;

import android.text.TextUtils;

import com.talrorix.labcentral.labapp.feed.Feed;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * List of all feeds available.  Used for query of feeds.
 */
public class AllFeeds extends LabEndpoint {
    private static final String METHOD_NAME = "ViewFeeds";
    private static final String QUERY_PARAMETER_PAGE = "page";
    private static final String QUERY_PARAMETER_PAGE_SIZE = "pagesize";
    private static final String QUERY_PARAMETER_FILTER = "filter";
    private static final String TAG_FEED = "feed";
    private static final String TAG_TITLE = "title";
    private static final String TAG_LINK = "link";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_MATCHED = "matched";
    private final List<Feed> _feeds = new ArrayList<>();
    private final int _page;
    private final int _pageSize;
    private final String _filter;

    private int _total;
    private int _matched;
    /**
     * Number of feeds accepted so far. Each accepted feed overwrites the entry at index _count, or
     * is appended when _count has reached _feeds.size().
     */
    private int _count;

    public AllFeeds(final int page, final int pageSize, final String filter,
                    LabEndpointResultListener<AllFeeds> resultListener) {
        super(resultListener);
        _page = page;
        _pageSize = pageSize;
        _filter = filter;
    }

    public List<Feed> getFeeds() { return _feeds; }
    public int getPage() { return _page; }
    public int getPageSize() { return _pageSize; }
    public int getCount() { return _count; }
    public int getTotal() { return _total; }
    public int getMatched() { return _matched; }

    @Override
    public void parseDocument(Document document) {
        // Only direct children of the root are visited, in order via getNextSibling, and the
        // total, matched and feed tags are compared without regard to case.
        Element xmlItem = (Element) document.getDocumentElement().getFirstChild();
        while (xmlItem != null) {
            final String itemTag = xmlItem.getTagName();
            if (itemTag.equalsIgnoreCase(TAG_TOTAL)) {
                // parseInt throws NumberFormatException when the text is not a plain integer, for
                // example when it carries surrounding whitespace.
                _total = Integer.parseInt(xmlItem.getTextContent());
            } else if (itemTag.equalsIgnoreCase(TAG_MATCHED)) {
                _matched = Integer.parseInt(xmlItem.getTextContent());
            } else if (itemTag.equalsIgnoreCase(TAG_FEED)) {
                Element feedItem = (Element) xmlItem.getFirstChild();
                String feedTitle = "";
                String feedUrl = "";
                // Inside a feed, title and link are matched case-sensitively and other children
                // are ignored; a repeated title or link keeps the last value seen.
                while (feedItem != null) {  // parsing feed element
                    final String feedTag = feedItem.getNodeName();
                    if (feedTag != null) {
                        if (feedTag.equals(TAG_TITLE)) {
                            feedTitle = feedItem.getTextContent();
                        } else if (feedTag.equals(TAG_LINK)) {
                            feedUrl = feedItem.getTextContent();
                        }
                    }
                    feedItem = (Element) feedItem.getNextSibling();
                }
                // A feed that lacks either a non-empty title or a non-empty link is dropped and
                // not counted, so _count and getFeeds() reflect only complete entries.
                if (!feedTitle.isEmpty() && !feedUrl.isEmpty()) {
                    final boolean isNew = _count >= _feeds.size();
                    final Feed feed = isNew ? new Feed() : _feeds.get(_count);
                    feed.setTitle(feedTitle);
                    feed.setUrl(feedUrl);
                    if (isNew) {
                       _feeds.add(feed);
                    }
                    ++_count;
                }
            }
            xmlItem = (Element) xmlItem.getNextSibling();
        }
        onPostExecute(this);
    }

    @Override
    public String getMethodName() {
        return METHOD_NAME;
    }

    @Override
    public String getPostData() {
        return null;
    }

    @Override
    public Map<String, String> getQueryParameters() {
        // Example: page 2, pageSize 20 and filter " pumps " give page=2, pagesize=20,
        // filter=pumps. A null or empty filter leaves the filter key out, but a whitespace-only
        // filter passes the check and is sent trimmed to an empty value.
        final Map<String, String> queryParameters = new HashMap<>(3);
        queryParameters.put(QUERY_PARAMETER_PAGE, Integer.toString(_page));
        queryParameters.put(QUERY_PARAMETER_PAGE_SIZE,Integer.toString(_pageSize));
        if (!TextUtils.isEmpty(_filter)) {
            queryParameters.put(QUERY_PARAMETER_FILTER, _filter.trim());
        }
        return queryParameters;
    }

    @Override
    public RequestBody getFormData() {
        return null;
    }
}
