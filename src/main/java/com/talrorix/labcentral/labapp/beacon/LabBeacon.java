/*
 * ActiveAndroid model for a known beacon, identified by UUID, major and minor strings, with a
 * display name. It is the parent of its LabService rows. get looks up a row by the three values
 * with the UUID upper-cased, and getOrCreate falls back to a new, unsaved instance.
 */
package com.talrorix.labcentral.labapp.beacon;

import com.talrorix.labcentral.labapp.Parent;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.util.List;
import java.util.Locale;

public class LabBeacon extends Model implements Parent<LabService> {


    /**
     * Each clause binds its value through the "?" placeholder.
     */
    private static final String CLAUSE_UUID = "_uuid = ?";
    private static final String CLAUSE_MAJOR = "_major = ?";
    private static final String CLAUSE_MINOR = "_minor = ?";

    @Column
    private String _name;
    @Column
    private String _uuid;
    @Column
    private String _major;
    @Column
    private String _minor;

    public LabBeacon() {
        super();
    }

    public LabBeacon(final String uuid, final String major, final String minor) {
        super();
        _uuid = uuid;
        _major = major;
        _minor = minor;
    }

    public String getName() {
        return _name;
    }

    public void setName(final String name) {
        _name = name;
    }

    /**
     * It is assumed we are always getting UUID in lowercase formatting.
     * Make sure we change it to upper!
     */
    public static LabBeacon getOrCreate(String uuid, String major, String minor) {
        LabBeacon beacon = get(uuid, major, minor);
        // The new instance is not saved here. Its UUID is stored upper-cased so that a later get
        // matches it, for example "b9407f30-..." is stored as "B9407F30-...".
        if (beacon == null) beacon = new LabBeacon(uuid.toUpperCase(Locale.US), major, minor);
        return beacon;
    }

    public static LabBeacon get(final String uuid, final String major, final String minor) {
        // The three where clauses are combined, and executeSingle yields null when no row matches,
        // which getOrCreate relies on.
        return new Select().from(LabBeacon.class)
                .where(CLAUSE_UUID, uuid.toUpperCase(Locale.US))
                .where(CLAUSE_MAJOR, major)
                .where(CLAUSE_MINOR, minor)
                .executeSingle();
    }

    @Override
    public List<LabService> items() {
        // Returns the services whose _beacon column refers to this row.
        return getMany(LabService.class, "_beacon");
    }
}
