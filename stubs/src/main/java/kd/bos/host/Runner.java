/*
 * Stand-in for the host platform: the start. Does the host's part only: runs the user's SQL script
 * (optional), then one operation of an entity on the given pks with name=value option variables,
 * and prints the result.
 *
 * Usage: [--sql script.sql] <operation> <entity> <pk,pk,...> [name=value ...]
 */
package kd.bos.host;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Runner {
    public static void main(String[] args) throws Exception {
        int i = 0;
        if (args.length > 1 && "--sql".equals(args[0])) {
            Store.runScript(new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8"));
            i = 2;
        }
        if (args.length < i + 3) {
            System.out.println("usage: [--sql script.sql] <operation> <entity> <pk,pk,...> [name=value ...]");
            return;
        }
        List<Object> pks = new ArrayList<>();
        for (String pk : args[i + 2].split(",")) {
            pks.add(Long.valueOf(pk.trim()));
        }
        OperateOption option = OperateOption.create();
        for (int j = i + 3; j < args.length; j++) {
            String[] pair = args[j].split("=", 2);
            option.setVariableValue(pair[0], pair.length > 1 ? pair[1] : "");
        }
        OperationResult result = OperationServiceHelper.executeOperate(args[i], args[i + 1], pks.toArray(), option);
        System.out.println("success: " + result.isSuccess());
        System.out.println("succeeded pks: " + result.getSuccessPkIds());
        if (result.getMessage() != null) {
            System.out.println("message: " + result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println(info.getLevel() + " [" + info.getPkValue() + "]: " + info.getMessage());
        }
        Store.conn().close();
    }
}
