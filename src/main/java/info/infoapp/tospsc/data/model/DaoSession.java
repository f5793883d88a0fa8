/*
 * Holds a greenDAO session with one DAO, for InfoPost rows. The constructor takes the InfoPostDao
 * config from the given map, which must contain it, and clones it so this session's identity scope
 * stays private. It then registers the DAO. clear empties the cached entities in that scope.
 */
package info.infoapp.tospsc.data.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig infoPostDaoConfig;

    private final InfoPostDao infoPostDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        infoPostDaoConfig = daoConfigMap.get(InfoPostDao.class).clone();
        infoPostDaoConfig.initIdentityScope(type);

        infoPostDao = new InfoPostDao(infoPostDaoConfig, this);

        registerDao(InfoPost.class, infoPostDao);
    }

    public void clear() {
        infoPostDaoConfig.clearIdentityScope();
    }

    public InfoPostDao getInfoPostDao() {
        return infoPostDao;
    }

}
