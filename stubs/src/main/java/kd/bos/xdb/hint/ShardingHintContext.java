/* Stand-in for the host platform: sharding hints for queries; there is no sharding here, so it does nothing. */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public final class ShardingHintContext implements AutoCloseable {
    private ShardingHintContext() {
    }

    public static ShardingHintContext create(String table, ShardingHintCondition[] conditions) {
        return new ShardingHintContext();
    }

    public void set() {
    }

    @Override
    public void close() {
    }

    public static final class ShardingHintCondition {
        public ShardingHintCondition(String field, FilterType filterType, Object value) {
        }
    }
}
