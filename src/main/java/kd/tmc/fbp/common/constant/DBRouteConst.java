package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

/**
 * Database routes.
 */
public class DBRouteConst {

    /**
     * The system database (base data such as t_bd_accountbanks_u).
     */
    public static final DBRoute SYS = new DBRoute("sys");
}
