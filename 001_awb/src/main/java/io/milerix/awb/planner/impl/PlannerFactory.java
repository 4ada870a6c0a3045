/*
 * Picks a planner from the job type. Interactive jobs get RefreshSamplePlanner when sample data
 * should be refreshed and InteractiveViewPlanner otherwise, batch jobs get BatchPlanner, and any
 * other type throws UnsupportedOperationException.
 */
package io.milerix.awb.planner.impl;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.planner.api.Planner;

/*
* This class will act as PlannerFactory to invoke different planner.
*
*/
public class PlannerFactory {

    public static Planner getPlanner(JobContext context){
        switch (context.getJobType()){
            case AWB_INTERACTIVE:
                context.getViewNodeId();

                if (context.isRefreshSampleData()) {
                    return new RefreshSamplePlanner();
                }
                return new InteractiveViewPlanner();
            case AWB_BATCH:
                return new BatchPlanner();
        }
        throw new UnsupportedOperationException("Unable to getOne a suitable planner!");
    }
}
