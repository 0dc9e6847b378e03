/*
 * Checks that SAMSyncUtil.syncEmployees posts only new or changed users to the SAM stub. A first
 * run sends both inserted users. A second run with no change sends nothing. After one user is
 * deactivated, a third run sends only that user with active N.
 */
package com.rennero.common.license.sync.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.stubs.SamServer;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The differential user sync to SAM: only new and changed users are posted. */
class SAMSyncUtilTest {

    @Test
    void onlyNewAndChangedUsersArePosted() throws Exception {
        SamServer sam = TestWebApp.sam();
        TestDb.exec("INSERT INTO rsm_employee_master (rem_emp_id, rem_emp_userid, rem_active) VALUES (7101, 'sync.a', 'Y'), (7102, 'sync.b', 'Y')");
        SAMSyncUtil.syncEmployees();
        // The stub is shared, so the latest post is found as the last recorded one, not as index
        // 0.
        int posts = sam.requests("employee_sync.php").size();
        String first = sam.requests("employee_sync.php").get(posts - 1).body;
        assertTrue(first.contains("\"user_id\":\"sync.a\"") && first.contains("\"user_id\":\"sync.b\""), first);

        SAMSyncUtil.syncEmployees();
        // An unchanged table leads to no post at all, not to an empty one.
        assertEquals(posts, sam.requests("employee_sync.php").size());

        TestDb.exec("UPDATE rsm_employee_master SET rem_active = 'N' WHERE rem_emp_id = 7102");
        SAMSyncUtil.syncEmployees();
        List<SamServer.Request> all = sam.requests("employee_sync.php");
        assertEquals(posts + 1, all.size());
        String last = all.get(posts).body;
        assertTrue(last.contains("\"user_id\":\"sync.b\"") && last.contains("\"active\":\"N\""), last);
        // sync.a did not change, so it must be absent from the differential post.
        assertFalse(last.contains("sync.a"), last);
    }
}
