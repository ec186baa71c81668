/*
 * Parses a goals JSON response into PPDeviceGoalsModel objects appended to the caller's list in
 * obj[0]. The category names are read once from Android string resources through the session
 * context when the parser is built, so SessionManager must hold a context before construction.
 * parse clears the list and walks the "goals" array. It passes each goal's category initials to
 * parseCategories, which turns them into one comma-separated line of localized names.
 */
package com.ixrovik.virtuoso.parsers;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.models.PPDeviceGoalsModel;

import java.util.ArrayList;

public class GoalsJsonParser implements JsonParser {

    /**
     * Declared before the category fields so that it is already set when their initializers call
     * getString on it.
     */
    private Context context = SessionManager.getInstance().getContext();
    public ArrayList<PPDeviceGoalsModel> goals;
    private final String securityCategory = context.getString(R.string.goal_category_security);
    private final String careCategory = context.getString(R.string.goal_category_care);
    private final String lifeCategory = context.getString(R.string.goal_category_life);
    private final String wellnessCategory = context.getString(R.string.goal_category_wellness);
    private final String energyCategory = context.getString(R.string.goal_category_energy);
    private final String healthCategory = context.getString(R.string.goal_category_health);

    @Override
    public boolean parse(JSONObject jso, Object[] obj) {
        try {
            // A null list skips the clear, but the first add then throws and parse returns false.
            this.goals = (ArrayList<PPDeviceGoalsModel>)obj[0];
            if (this.goals != null)
                goals.clear();

            JSONArray jaArrayGoal;
            if (jso.containsKey("goals")) {
                jaArrayGoal = jso.getJSONArray("goals");
            } else {
                jaArrayGoal = null;
            }
            // A missing or empty goals array returns true with the list left empty.
            if (jaArrayGoal != null && jaArrayGoal.size() > 0) {
                int nGoalCount = jaArrayGoal.size();

                for (int i = 0; i < nGoalCount; i++) {
                    JSONObject json = jaArrayGoal.getJSONObject(i);

                    PPDeviceGoalsModel deviceGoalModel = new PPDeviceGoalsModel();

                    deviceGoalModel.setId(json.getInteger("id"));
                    deviceGoalModel.setName(json.containsKey("name") ? json.getString("name") : null);
                    deviceGoalModel.setDesc(json.containsKey("desc") ? json.getString("desc") : null);
                    String sCategory;
                    if (json.containsKey("categories")) {
                        sCategory = json.getString("categories");
                    } else {
                        sCategory = null;
                    }
                    // A goal without a categories key gets an empty string here, not null.
                    deviceGoalModel.setCategory(parseCategories(sCategory));
                    deviceGoalModel.setDeviceUsage(json.getInteger("deviceUsage"));

                    goals.add(deviceGoalModel);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            Runtime.getRuntime().gc();
        }
        return false;
    }

    /**
     * Turns category initials (S, C, L, W, E, H) into a comma separated list of localized category names.
     */
    private String parseCategories(String sInitial) {

        StringBuilder sb = new StringBuilder();

        if (sInitial == null)
        {
            return sb.toString();
        }

        ArrayList<String> arCategory = new ArrayList<String>();

        // Each initial is tested once with a case-sensitive contains, so repeated letters are
        // ignored and names always come out in S, C, L, W, E, H order: "ES" gives the security
        // name, then the energy name.
        if (sInitial.contains("S"))
        {
            arCategory.add(securityCategory);
        }
        if (sInitial.contains("C"))
        {
            arCategory.add(careCategory);
        }
        if (sInitial.contains("L"))
        {
            arCategory.add(lifeCategory);
        }
        if (sInitial.contains("W"))
        {
            arCategory.add(wellnessCategory);
        }
        if (sInitial.contains("E"))
        {
            arCategory.add(energyCategory);
        }
        if (sInitial.contains("H"))
        {
            arCategory.add(healthCategory);
        }

        for (int i = 0; i < arCategory.size(); i++)
        {
            sb.append(arCategory.get(i) + ", ");
        }

        String sCategory = sb.toString();

        // The check avoids cutting an empty buffer, where lastIndexOf would return -1 and
        // substring would throw; otherwise cutting at the last comma drops the trailing ", "
        // separator.
        if (!sb.toString().equals(""))
        {
            sCategory = sCategory.substring(0, sCategory.lastIndexOf(","));
        }

        return sCategory;
    }

}
