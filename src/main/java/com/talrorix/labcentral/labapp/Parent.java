/*
 * Lets a type hand out its child items as a List of T.
 */
package com.talrorix.labcentral.labapp;

import java.util.List;

public interface Parent<T> {
    List<T> items();
}
