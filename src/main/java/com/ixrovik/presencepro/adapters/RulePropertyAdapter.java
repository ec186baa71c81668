/*
 * Lists a rule's conditions or actions as underlined sentences, each one after the first prefixed
 * by a coloured "and" word, with a plus button shown only on the last row. The type given to the
 * constructor decides what the plus button does: 1 calls onAddCondition on the context, and any
 * other value calls onAddAction. Because of that call, the context must be a PPRuleCreateActivity.
 * setAddHidden lets the caller suppress the plus button on every row, and this applies the next
 * time rows are drawn.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.views.rules.PPRuleCreateActivity;
import com.ixrovik.virtuoso.models.rules.PPRulePropertyModel;

import java.util.List;

public class RulePropertyAdapter extends BaseAdapter {

    private static final String TAG = RulePropertyAdapter.class.getSimpleName();

    Context context;
    LayoutInflater inflater;
    List<PPRulePropertyModel> rules;

    /**
     * When true, the plus button stays hidden on every row.
     */
    private boolean addHidden = false;

    int type;

    @Override
    public Object getItem(int i) {
        return this.getRule(i);
    }

    public RulePropertyAdapter(Context ctx, List<PPRulePropertyModel> ruleList, int ruleType){

        context = ctx;
        inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rules = ruleList;
        type = ruleType;
    }

    @Override
    public int getCount() {
        return rules.size();
    }

    /**
     * A position equal to the count is stepped back to the last rule. For example, with 3 rules
     * getRule(3) returns the rule at index 2; on an empty list the index becomes -1 and get
     * throws.
     */
    public PPRulePropertyModel getRule(int position){
        if( position == this.getCount() ){
            position = position - 1;
        }
        return rules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setAddHidden(boolean hidden){
        addHidden = hidden;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        PropertyRowViewHolder viewHolder;

        if(view != null && false){
            viewHolder = (PropertyRowViewHolder)view.getTag();
        }else{
            // need to inflate row view
            view = inflater.inflate(R.layout.rules_list_put_row, null);
            viewHolder = new PropertyRowViewHolder();
            viewHolder.textView = (TextView)view.findViewById(R.id.tv_rule_name);
            viewHolder.plusView = view.findViewById(R.id.iv_plus);
            viewHolder.plusView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // type is read when the button is tapped. If the context is not a
                    // PPRuleCreateActivity, the cast throws ClassCastException.
                    if( type == 1 ){
                        ((PPRuleCreateActivity) context).onAddCondition();
                    }else{
                        ((PPRuleCreateActivity) context).onAddAction();
                    }
                }
            });

            view.setTag(viewHolder);
        }

        PPRulePropertyModel rule = rules.get(position);

        // The plus button shows only on the last row, and only when that rule's getDisplay() is
        // nonzero and addHidden is false. With 3 rules, only position 2 can show it.
        if(rule.getDisplay() == 0 || position != rules.size() - 1 || addHidden){
            viewHolder.plusView.setVisibility(View.GONE);
        }else{
            viewHolder.plusView.setVisibility(View.VISIBLE);
        }


        String ruleText = rule.getRuleText();

        // If rule_and were "and" and the rule text "door opens", row 1 shows "and door opens".
        // Characters 0 to 3 are coloured, and the underline runs from index 4 to the end, skipping
        // the joining space.
        if( position > 0 ){
            String and = context.getString(R.string.rule_and);
            ruleText =  and + " " + ruleText;
            SpannableString ss = new SpannableString(ruleText);
            ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.rule_text_and)), 0, and.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new UnderlineSpan(), and.length()+1, ruleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.textView.setText(ss);
        }else{
            // The first row has no prefix, so its whole text is underlined.
            SpannableString ss = new SpannableString(ruleText);
            ss.setSpan(new UnderlineSpan(), 0, ruleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.textView.setText(ss);
        }

        return view;
    }

    public class PropertyRowViewHolder {

        public TextView textView = null;
        public View plusView;

    }
}
