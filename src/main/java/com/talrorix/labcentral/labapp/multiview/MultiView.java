/*
 * ActiveAndroid model stored in the "multiviews" table. Each row is a named view tied to a
 * dashboard, a user and a theme. Its channels are MultiViewChannel rows whose _multiview column
 * points back at it; items() loads them. isUniqueName checks a proposed name against every other
 * row.
 */
package com.talrorix.labcentral.labapp.multiview;

import com.talrorix.labcentral.labapp.Parent;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

import timber.log.Timber;

@Table(name = "multiviews")
public class MultiView extends Model implements Parent<MultiViewChannel> {

    /**
     * Values meant for _theme; nothing in this class checks that _theme holds one of them.
     */
    public static final int THEME_LIGHT = 1;
    public static final int THEME_DARK = 2;

    @Column
    private String _dashboard;
    @Column
    private String _name;
    @Column
    private String _user;
    @Column
    private int _theme;

    @Override
    public List<MultiViewChannel> items() {
        // Channels whose "_multiview" column points at this row.
        return getMany(MultiViewChannel.class, MultiViewChannel.FOREIGN_KEY_MULTIVIEW);
    }

    public MultiView() {

    }

    /**
     * Copies the four columns only, so the copy has no row id until it is saved and owns none of
     * the source's channels.
     */
    public MultiView(MultiView copy) {

        _dashboard = copy._dashboard;
        _name = copy._name;
        _user = copy._user;
        _theme = copy._theme;
    }

    public String getDashboard() {
        return _dashboard;
    }

    public void setDashboard(String dashboard) {
        _dashboard = dashboard;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getUser() {
        return _user;
    }

    public void setUser(String user) {
        _user = user;
    }

    public int getTheme() {
        return _theme;
    }

    public void setTheme(int theme) {
        _theme = theme;
    }

    /**
     * Returns true when no other row has exactly this name. Excluding id lets a row keep its own
     * name: with row 5 named "A", isUniqueName(5, "A") is true and isUniqueName(7, "A") is false.
     */
    public static boolean isUniqueName(long id, String name) {
        Timber.i("id: " + id);

        return null == new Select().from(MultiView.class).where("_name = ?", name).and("id != ? ", id).executeSingle();
    }
}
