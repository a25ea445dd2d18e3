// Stand-in for the maker's aurora entity library (not available here): the fixed ids of modules, module
// types and transfer function types. The ids of ModuleType and TransferFunctionTypes are those of
// the reference data (aurora/reference-data.properties).
package com.quanora.aurora.entity;

public class OnsetEntityEnums {

    /** Communication modules. */
    public enum COMM_MODULE {
        WIFI(1),
        ETH(2),
        CELL_3G(3);

        private final Integer id;

        COMM_MODULE(Integer id) {
            this.id = id;
        }

        public Integer getId() {
            return id;
        }
    }

    /** Sensor modules; their ids follow those of COMM_MODULE. */
    public enum SENSOR_MODULE {
        OBUS(4),
        ANALOG(5);

        private final Integer id;

        SENSOR_MODULE(Integer id) {
            this.id = id;
        }

        public Integer getId() {
            return id;
        }
    }

    /** Module types (reference data "moduletype.<id>"). */
    public enum ModuleType {
        Communications(1),
        Sensors(2);

        private final Integer id;

        ModuleType(Integer id) {
            this.id = id;
        }

        public Integer getId() {
            return id;
        }
    }

    /** Transfer function types (reference data "xfertype.<id>"; the xfer library uses the same ids). */
    public enum TransferFunctionTypes {
        LINEAR(1),
        OBUS(2),
        STRING(3),
        SCRIPT(4);

        private final Integer id;

        TransferFunctionTypes(Integer id) {
            this.id = id;
        }

        public Integer getId() {
            return id;
        }
    }
}
