/*
 * Hive function that joins its second and later string arguments, using the first argument as the
 * separator between them.
 */
package io.milerix.awb.udfs;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ConcatWSUDF extends org.apache.hadoop.hive.ql.exec.UDF implements io.milerix.awb.udfs.UDF {
    public static final String name = "concat_ws";


    public String evaluate(String... val) {
        // A null array, or a separator with nothing after it, gives an empty string.
        if(val==null || val.length<=1){
            return "";
        }
        String firstStr=val[0];
        List<String> valList=new ArrayList<>();
        for(int i=1;i<val.length;i++){
            valList.add(val[i]);
        }
        // Example: evaluate("-", "a", "b", "c") copies "a", "b", "c" into valList and joins them
        // as "a-b-c".
        String output=valList.stream().collect(Collectors.joining(firstStr));
        return output;

    }

    @Override
    public String getName() {
        return name;
    }
}
