package me.melvinor.smsgateway.glifix

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * Event journal: a single checkpoint row plus events that move from unresolved to pending and on
 * to later states.
 */
internal class CallQueue(context: Context) : SQLiteOpenHelper(context, "glifix_calls.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // CHECK(id=1) allows one checkpoint row, seeded with 0, so cursor() finds a row.
        db.execSQL("CREATE TABLE checkpoint (id INTEGER PRIMARY KEY CHECK(id=1), last_id INTEGER NOT NULL)")
        db.execSQL("INSERT INTO checkpoint VALUES(1,0)")
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY, raw TEXT NOT NULL, link TEXT, payload TEXT, state TEXT NOT NULL, error TEXT)")
    }

    /**
     * Only schema version 1 exists; any upgrade throws instead of migrating.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            error("Unsupported journal migration")

    fun cursor(): Long =
        readableDatabase.rawQuery("SELECT last_id FROM checkpoint WHERE id=1", null).use {
            it.moveToFirst()
            it.getLong(0)
        }

    // Stores the raw event (ignoring duplicates) and advances the checkpoint in one transaction
    fun capture(id: Long, raw: JSONObject) {
        writableDatabase.apply {
            beginTransaction()
            try {
                // On a duplicate id the stored row, including its state, stays untouched.
                insertWithOnConflict("events", null,
                        ContentValues().apply {
                            put("id", id)
                            put("raw", raw.toString())
                            put("state", "unresolved")
                        }, SQLiteDatabase.CONFLICT_IGNORE)
                // MAX stops the checkpoint moving backwards, e.g. capturing 7 after 9 leaves 9.
                execSQL("UPDATE checkpoint SET last_id=MAX(last_id,?) WHERE id=1", arrayOf(id))
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Page by passing the last returned id as after; each call gives at most limit rows.
     */
    fun entries(state: String, limit: Int = 100, after: Long = 0): List<Entry> =
            readableDatabase.query(
                    "events", arrayOf("id", "raw", "link", "payload"), "state=? AND id>?",
                    arrayOf(state, after.toString()), null, null, "id ASC", limit.toString()
            )
                    .use {
                        // toList drains the sequence before use closes the cursor.
                        generateSequence {
                            if (it.moveToNext()) Entry(
                                    it.getLong(0),
                                    JSONObject(it.getString(1)),
                                    if (it.isNull(2)) null else SimProfile.from(JSONObject(it.getString(2))),
                                    if (it.isNull(3)) null else JSONObject(it.getString(3))
                            ) else null
                        }.toList()
                    }

    fun ready(id: Long, link: SimProfile, payload: JSONObject) {
        // Only an unresolved row may become pending; a missing or already advanced id throws.
        check(writableDatabase.update(
                        "events",
                        ContentValues().apply {
                            put("link", link.json().toString())
                            put("payload", payload.toString())
                            put("state", "pending")
                        }, "id=? AND state='unresolved'", arrayOf(id.toString())
                ) == 1)
    }

    /**
     * Sets any state regardless of the current one; a null error clears the stored error.
     */
    fun state(id: Long, state: String, error: String? = null) {
        writableDatabase.update(
                "events",
                ContentValues().apply {
                    put("state", state); put("error", error)
                }, "id=?", arrayOf(id.toString())
        )
    }

    fun count(state: String): Long =
            readableDatabase.rawQuery("SELECT COUNT(*) FROM events WHERE state=?", arrayOf(state))
                    .use {
                        it.moveToFirst()
                        it.getLong(0)
                    }

    data class Entry(val id: Long, val raw: JSONObject, val link: SimProfile?, val payload: JSONObject?)
}
