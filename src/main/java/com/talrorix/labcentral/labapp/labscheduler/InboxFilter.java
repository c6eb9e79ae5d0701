package com.talrorix.labcentral.labapp.labscheduler;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/**
 * A stored inbox filter; FilterListAdapter lists these rows.
 */
@Table(name = "InboxFilters")
public class InboxFilter extends Model {
}
