/*
 * Declares storing, deleting and listing notification messages, which the implementation keeps in
 * an SQLite table.
 */
package com.talrorix.labcentral.labapp.labminder.notifications;

import java.util.List;

public interface LabMinderNotificationMessageDAO {

    public void insertMessage(LabMinderNotificationMessage ... messages);

    public void deleteMessages(LabMinderNotificationMessage ... messages);

    public List<LabMinderNotificationMessage> getAllMessages();
}
