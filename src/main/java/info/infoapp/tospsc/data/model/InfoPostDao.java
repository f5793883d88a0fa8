/*
 * Maps InfoPost objects to rows of the download_status table through greenDAO, so the library can
 * insert, load, update and delete them. Each of the 23 columns has a fixed position. Properties
 * numbers them 0 to 22, createTable declares them in that order, bindValues writes them to
 * statement parameters 1 to 23, and readEntity reads them from cursor positions offset plus 0 to
 * 22. The _id column at position 15 is the key, and updateKeyAfterInsert fills it in after an
 * insert. Adding, removing or moving a column means changing all of these places together.
 */
package info.infoapp.tospsc.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class InfoPostDao extends AbstractDao<InfoPost, Long> {

    /**
     * createTable and dropTable spell the table name out themselves, so a change here must be
     * repeated there.
     */
    public static final String TABLENAME = "download_status";

    /**
     * Properties of entity InfoPost.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position, which must match createTable and readEntity.
         * The fourth marks the primary key, and the last is the column name in SQL.
         */
        public final static Property PostId = new Property(0, Integer.class, "postId", false, "POST_ID");
        public final static Property GrpId = new Property(1, Integer.class, "grpId", false, "GRP_ID");
        public final static Property PostType = new Property(2, Integer.class, "postType", false, "POST_TYPE");
        public final static Property PostManId = new Property(3, Integer.class, "postManId", false, "POST_MAN_ID");
        public final static Property PostMan = new Property(4, String.class, "postMan", false, "POST_MAN");
        public final static Property PostTs = new Property(5, String.class, "postTs", false, "POST_TS");
        public final static Property PostExpiryTs = new Property(6, String.class, "postExpiryTs", false, "POST_EXPIRY_TS");
        public final static Property PostHeading = new Property(7, String.class, "postHeading", false, "POST_HEADING");
        public final static Property PostBody = new Property(8, String.class, "postBody", false, "POST_BODY");
        public final static Property ImgUrl = new Property(9, String.class, "imgUrl", false, "IMG_URL");
        public final static Property AudUrl = new Property(10, String.class, "audUrl", false, "AUD_URL");
        public final static Property ImgSize = new Property(11, String.class, "imgSize", false, "IMG_SIZE");
        public final static Property AudSize = new Property(12, String.class, "audSize", false, "AUD_SIZE");
        public final static Property AudFilepath = new Property(13, String.class, "audFilepath", false, "AUD_FILEPATH");
        /**
         * Primitive types such as boolean, long and int go with NOT NULL columns and are always
         * bound; boxed and String types may be null.
         */
        public final static Property IsRemoved = new Property(14, boolean.class, "isRemoved", false, "IS_REMOVED");
        /**
         * The key sits in the middle of the column list rather than first, which is why readKey
         * looks at offset plus 15.
         */
        public final static Property Id = new Property(15, Long.class, "id", true, "_id");
        public final static Property TaskId = new Property(16, String.class, "taskId", false, "TASK_ID");
        public final static Property TotalSize = new Property(17, long.class, "totalSize", false, "TOTAL_SIZE");
        public final static Property CompletedSize = new Property(18, long.class, "completedSize", false, "COMPLETED_SIZE");
        public final static Property Url = new Property(19, String.class, "url", false, "URL");
        public final static Property FilePath = new Property(20, String.class, "filePath", false, "FILE_PATH");
        public final static Property FileName = new Property(21, String.class, "fileName", false, "FILE_NAME");
        /**
         * TASK_STATUS is the last column, at position 22, so the table has 23 columns in all.
         */
        public final static Property TaskStatus = new Property(22, int.class, "taskStatus", false, "TASK_STATUS");
    }


    /**
     * Builds a DAO with no session; DaoSession uses the two-argument form below.
     */
    public InfoPostDao(DaoConfig config) {
        super(config);
    }

    /**
     * DaoSession calls this with its cloned config and with the session itself.
     */
    public InfoPostDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left alone instead of making the statement
        // fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY AUTOINCREMENT, so an insert with no id bound gets the next
        // row id from SQLite, and ids of deleted rows are not reused.
        db.execSQL("CREATE TABLE " + constraint + "\"download_status\" (" +
                "\"POST_ID\" INTEGER," + // 0: postId
                "\"GRP_ID\" INTEGER," + // 1: grpId
                "\"POST_TYPE\" INTEGER," + // 2: postType
                "\"POST_MAN_ID\" INTEGER," + // 3: postManId
                "\"POST_MAN\" TEXT," + // 4: postMan
                "\"POST_TS\" TEXT," + // 5: postTs
                "\"POST_EXPIRY_TS\" TEXT," + // 6: postExpiryTs
                "\"POST_HEADING\" TEXT," + // 7: postHeading
                "\"POST_BODY\" TEXT," + // 8: postBody
                "\"IMG_URL\" TEXT," + // 9: imgUrl
                "\"AUD_URL\" TEXT," + // 10: audUrl
                "\"IMG_SIZE\" TEXT," + // 11: imgSize
                "\"AUD_SIZE\" TEXT," + // 12: audSize
                "\"AUD_FILEPATH\" TEXT," + // 13: audFilepath
                "\"IS_REMOVED\" INTEGER NOT NULL ," + // 14 as bool
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 15: id
                "\"TASK_ID\" TEXT," + // 16: taskId
                "\"TOTAL_SIZE\" INTEGER NOT NULL ," +  // 17: totalSize
                "\"COMPLETED_SIZE\" INTEGER NOT NULL ," + // 18: completedSize
                "\"URL\" TEXT," + // 19: url
                "\"FILE_PATH\" TEXT," + // 20: filePath
                "\"FILE_NAME\" TEXT," + // 21: fileName
                "\"TASK_STATUS\" INTEGER NOT NULL );"); // 22: taskStatus
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, a missing table is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"download_status\"";
        db.execSQL(sql);
    }

    /**
     * Fills a prepared insert or update statement from one entity. Parameter n takes the column at
     * position n minus 1: for example, postId at position 0 goes to parameter 1, and taskStatus at
     * position 22 goes to parameter 23.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, InfoPost entity) {
        // Clearing first resets every parameter to NULL. A null field below is simply not bound,
        // so it stays NULL instead of keeping a value left from an earlier entity on a reused
        // statement.
        stmt.clearBindings();

        Integer postId = entity.getPostId();
        // Nullable fields are bound only when set, so a null postId writes NULL to POST_ID.
        if (postId != null) {
            stmt.bindLong(1, postId);
        }

        Integer grpId = entity.getGrpId();
        if (grpId != null) {
            stmt.bindLong(2, grpId);
        }

        Integer postType = entity.getPostType();
        if (postType != null) {
            stmt.bindLong(3, postType);
        }

        Integer postManId = entity.getPostManId();
        if (postManId != null) {
            stmt.bindLong(4, postManId);
        }

        String postMan = entity.getPostMan();
        if (postMan != null) {
            stmt.bindString(5, postMan);
        }

        String postTs = entity.getPostTs();
        if (postTs != null) {
            stmt.bindString(6, postTs);
        }

        String postExpiryTs = entity.getPostExpiryTs();
        if (postExpiryTs != null) {
            stmt.bindString(7, postExpiryTs);
        }

        String postHeading = entity.getPostHeading();
        if (postHeading != null) {
            stmt.bindString(8, postHeading);
        }

        String postBody = entity.getPostBody();
        if (postBody != null) {
            stmt.bindString(9, postBody);
        }

        String imgUrl = entity.getImgUrl();
        if (imgUrl != null) {
            stmt.bindString(10, imgUrl);
        }

        String audUrl = entity.getAudUrl();
        if (audUrl != null) {
            stmt.bindString(11, audUrl);
        }

        String imgSize = entity.getImgSize();
        if (imgSize != null) {
            stmt.bindString(12, imgSize);
        }

        String audSize = entity.getAudSize();
        if (audSize != null) {
            stmt.bindString(13, audSize);
        }

        String audFilepath = entity.getAudFilepath();
        if (audFilepath != null) {
            stmt.bindString(14, audFilepath);
        }
        // The boolean is stored as 1 or 0, and readEntity turns it back with a non-zero test.
        stmt.bindLong(15, entity.getIsRemoved() ? 1L : 0L);

        // A null id leaves parameter 16 NULL, so on insert SQLite picks the row id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(16, id);
        }

        // taskId and the URL and file fields after it follow the same rule: skipped when null.
        String taskId = entity.getTaskId();
        if (taskId != null) {
            stmt.bindString(17, taskId);
        }
        // The sizes are primitive longs and are always bound, matching their NOT NULL columns.
        stmt.bindLong(18, entity.getTotalSize());
        stmt.bindLong(19, entity.getCompletedSize());

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(20, url);
        }

        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(21, filePath);
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(22, fileName);
        }
        stmt.bindLong(23, entity.getTaskStatus());
    }

    /**
     * Does the same binding as above for Android's own SQLiteStatement. The two overloads must
     * stay identical, parameter for parameter, or rows would differ depending on which path
     * greenDAO takes.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, InfoPost entity) {
        stmt.clearBindings();

        Integer postId = entity.getPostId();
        if (postId != null) {
            stmt.bindLong(1, postId);
        }

        Integer grpId = entity.getGrpId();
        if (grpId != null) {
            stmt.bindLong(2, grpId);
        }

        Integer postType = entity.getPostType();
        if (postType != null) {
            stmt.bindLong(3, postType);
        }

        Integer postManId = entity.getPostManId();
        if (postManId != null) {
            stmt.bindLong(4, postManId);
        }

        String postMan = entity.getPostMan();
        if (postMan != null) {
            stmt.bindString(5, postMan);
        }

        String postTs = entity.getPostTs();
        if (postTs != null) {
            stmt.bindString(6, postTs);
        }

        String postExpiryTs = entity.getPostExpiryTs();
        if (postExpiryTs != null) {
            stmt.bindString(7, postExpiryTs);
        }

        String postHeading = entity.getPostHeading();
        if (postHeading != null) {
            stmt.bindString(8, postHeading);
        }

        String postBody = entity.getPostBody();
        if (postBody != null) {
            stmt.bindString(9, postBody);
        }

        String imgUrl = entity.getImgUrl();
        if (imgUrl != null) {
            stmt.bindString(10, imgUrl);
        }

        String audUrl = entity.getAudUrl();
        if (audUrl != null) {
            stmt.bindString(11, audUrl);
        }

        String imgSize = entity.getImgSize();
        if (imgSize != null) {
            stmt.bindString(12, imgSize);
        }

        String audSize = entity.getAudSize();
        if (audSize != null) {
            stmt.bindString(13, audSize);
        }

        String audFilepath = entity.getAudFilepath();
        if (audFilepath != null) {
            stmt.bindString(14, audFilepath);
        }
        // Same 1 or 0 encoding as in the DatabaseStatement version.
        stmt.bindLong(15, entity.getIsRemoved() ? 1L : 0L);

        // As above, a null id lets SQLite assign the key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(16, id);
        }

        String taskId = entity.getTaskId();
        if (taskId != null) {
            stmt.bindString(17, taskId);
        }
        stmt.bindLong(18, entity.getTotalSize());
        stmt.bindLong(19, entity.getCompletedSize());

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(20, url);
        }

        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(21, filePath);
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(22, fileName);
        }
        // The last parameter, 23, matches the last column, at position 22.
        stmt.bindLong(23, entity.getTaskStatus());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset plus 15 and returns null when it is NULL.
        return cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15);
    }

    /**
     * @inheritdoc
     */
    @Override
    public InfoPost readEntity(Cursor cursor, int offset) {
        // The constructor arguments follow column order 0 to 22, so the InfoPost constructor must
        // take its fields in that same order. Boxed fields get null for NULL columns. isRemoved,
        // the sizes and taskStatus are read without a null check, relying on their NOT NULL
        // columns.
        InfoPost entity = new InfoPost( //
                cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // postId
                cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // grpId
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // postType
                cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // postManId
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // postMan
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // postTs
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // postExpiryTs
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // postHeading
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // postBody
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // imgUrl
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // audUrl
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // imgSize
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // audSize
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // audFilepath
                cursor.getShort(offset + 14) != 0, // isRemoved
                cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // id
                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // taskId
                cursor.getLong(offset + 17), // totalSize
                cursor.getLong(offset + 18), // completedSize
                cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // url
                cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // filePath
                cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // fileName
                cursor.getInt(offset + 22) // taskStatus
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, InfoPost entity, int offset) {
        // Refills an existing entity in place, reading from the same column positions as the
        // constructor form and overwriting every field.
        entity.setPostId(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setGrpId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setPostType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setPostManId(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setPostMan(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPostTs(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPostExpiryTs(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPostHeading(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPostBody(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setImgUrl(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setAudUrl(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setImgSize(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setAudSize(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setAudFilepath(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        // Any non-zero stored value counts as true.
        entity.setIsRemoved(cursor.getShort(offset + 14) != 0);
        // The id is overwritten too, so refilling a cached entity from another row changes its
        // key.
        entity.setId(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setTaskId(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setTotalSize(cursor.getLong(offset + 17));
        entity.setCompletedSize(cursor.getLong(offset + 18));
        entity.setUrl(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setFilePath(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setFileName(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setTaskStatus(cursor.getInt(offset + 22));
    }

    @Override
    protected final Long updateKeyAfterInsert(InfoPost entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so a freshly inserted object carries
        // its key without being reloaded.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(InfoPost entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(InfoPost entity) {
        // Unlike getKey, this dereferences the entity, so the entity must not be null; an entity
        // whose id is null counts as having no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO update rows of this table in place through the DAO.
        return true;
    }

}
