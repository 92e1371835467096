/*
 * Stores one location push through the DAO and reads it back by its push id, checking that the row
 * id insert returns becomes the record's id and that every field, coordinates included, comes back
 * unchanged.
 */
package com.quavalio.powerapp.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalPushDaoTest {

    @Test
    public void storedPushIsFoundByItsPushId() {
        LocalPushDao dao = new LocalPushDao(RuntimeEnvironment.getApplication()).open();
        long rowId = dao.insert(new LocalPush.Builder(42, 37.5665, 126.978)
                .withDirectUrl("http://shop.example/m/event.html").withDescription("Seoul store")
                .withImageUrl("http://shop.example/img/store.png").build());
        assertTrue(rowId > 0);

        LocalPush push = dao.findByPushId(42);
        // The record is already read into a LocalPush, so the DAO can be closed before its fields
        // are checked.
        dao.close();
        assertEquals(rowId, push.id);
        assertEquals(42, push.pushId);
        // A delta of zero demands exactly the double that was stored.
        assertEquals(37.5665, push.latitude, 0);
        assertEquals(126.978, push.longitude, 0);
        assertEquals("http://shop.example/m/event.html", push.directUrl);
        assertEquals("Seoul store", push.description);
        assertEquals("http://shop.example/img/store.png", push.imageUrl);
    }
}
