package kd.fi.cal.opplugin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Runs operations as the runner does, on a new in-memory database seeded from src/test/resources. */
public final class OpTestSupport {
    private OpTestSupport() {
    }

    public static void seed(String... resources) {
        Store.reset();
        for (String resource : resources) {
            try (InputStream in = OpTestSupport.class.getResourceAsStream("/seed/" + resource)) {
                Store.runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** operation on entity for pks, with name=value option variables. */
    public static OperationResult run(String operation, String entity, Object[] pks, String... options) {
        OperateOption option = OperateOption.create();
        for (String pair : options) {
            String[] kv = pair.split("=", 2);
            option.setVariableValue(kv[0], kv[1]);
        }
        return OperationServiceHelper.executeOperate(operation, entity, pks, option);
    }

    /** All messages of a result, one per line. */
    public static String messages(OperationResult result) {
        StringBuilder text = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            text.append(info.getMessage()).append('\n');
        }
        return text.toString();
    }

    /** The rows of a SQL query. */
    public static List<Object[]> rows(String sql, Object... params) {
        return Store.query(sql, params, new ArrayList<>());
    }

    /** The rows of a SQL query as text: values joined by ' ', rows by '|', decimals without trailing zeros. */
    public static String text(String sql, Object... params) {
        StringJoiner text = new StringJoiner("|");
        for (Object[] row : rows(sql, params)) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < row.length; i++) {
                Object value = row[i];
                line.append(i == 0 ? "" : " ")
                        .append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
            }
            text.add(line);
        }
        return text.toString();
    }
}
