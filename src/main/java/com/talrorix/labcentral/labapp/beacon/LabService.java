/*
 * ActiveAndroid model for one service offered by a beacon, made of a type code, a name and a URL,
 * and removed together with its beacon by a cascading foreign key. The constructor turns a type
 * string into one of the three type codes.
 */
package com.talrorix.labcentral.labapp.beacon;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class LabService extends Model {
    private static final String DASHBOARD = "dashboard";
    private static final String TEST_CELL = "testcell";
    private static final String SEARCH = "search";

    /**
     * BeaconActivity.ServiceOnClickListener switches on these codes to choose the screen to open.
     */
    public static final int TYPE_DASHBOARD = 1;
    public static final int TYPE_TEST_CELL = 2;
    public static final int TYPE_SEARCH = 3;
    @Column
    private int _type;
    @Column
    private String _name;
    @Column
    private String _url;

    @Column(onDelete = Column.ForeignKeyAction.CASCADE)
    private LabBeacon _beacon;

    public LabService() { super(); }

    public LabService(LabBeacon beacon, String type, String name, String url) {
        super();
        _beacon = beacon;
        // A string other than the three names leaves _type at 0, which matches no TYPE_ constant.
        switch (type) {
            case DASHBOARD:
                _type = TYPE_DASHBOARD;
                break;

            case SEARCH:
                _type = TYPE_SEARCH;
                break;

            case TEST_CELL:
                _type = TYPE_TEST_CELL;
                break;

        }
        _name = name;
        _url = url;
    }

    public int getType() {
        return _type;
    }

    public String getName() {
        return _name;
    }

    public String getUrl() {
        return _url;
    }
}
