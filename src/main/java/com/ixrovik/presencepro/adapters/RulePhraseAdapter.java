/*
 * Lists rule phrases as text-only rows showing each phrase's description. It uses the same row
 * layout as the device phrase list but hides the icon view, and it chooses each row's background
 * from its position in the same way. getItem goes through getPhrase, which reads the list passed
 * to the constructor by reference.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;

import java.util.List;

public class RulePhraseAdapter extends BaseAdapter {

    private static final String TAG = RulePhraseAdapter.class.getSimpleName();

    Context context;
    LayoutInflater inflater;
    List<PPRulePhraseModel> phrases;

    @Override
    public Object getItem(int i) {
        return this.getPhrase(i);
    }

    public RulePhraseAdapter(Context ctx, List<PPRulePhraseModel> items){

        context = ctx;
        inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.phrases = items;

    }

    @Override
    public int getCount() {
        return phrases.size();
    }

    public PPRulePhraseModel getPhrase(int position){
        return phrases.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        PhraseRowViewHolder viewHolder;

        if(view != null && false){
            viewHolder = (PhraseRowViewHolder)view.getTag();
        }else{
            // need to inflate row view
            view = inflater.inflate(R.layout.rules_selection_list_row, null);
            viewHolder = new PhraseRowViewHolder();
            viewHolder.nameView = (TextView)view.findViewById(R.id.tv_rule_name);
            viewHolder.iconView = (TextView)view.findViewById(R.id.iv_rule_icon);
            viewHolder.rowLayout = view.findViewById(R.id.rl_row_layout);

            // GONE rather than INVISIBLE, so the hidden icon also gives up its space in the row.
            viewHolder.iconView.setVisibility(View.GONE);
            view.setTag(viewHolder);
        }

        PPRulePhraseModel phrase = phrases.get(position);

        // For example, two rows get top then bottom, a single row gets top_bottom, and any rows
        // between the first and last get the plain background.
        if(position == 0 && phrases.size() > 1){
            viewHolder.rowLayout.setBackgroundResource(R.drawable.list_bg_top);
        }else if(position == getCount() - 1  && phrases.size() > 1){
            viewHolder.rowLayout.setBackgroundResource(R.drawable.list_bg_bottom);
        }else if(position == 0 && phrases.size() == 1){
            viewHolder.rowLayout.setBackgroundResource(R.drawable.list_bg_top_bottom);
        }else{
            viewHolder.rowLayout.setBackgroundResource(R.drawable.list_bg);
        }

        // Only the phrase's description is shown.
        String name = phrase.getDesc();

        viewHolder.nameView.setText(name);

        return view;
    }

    public class PhraseRowViewHolder {

        public TextView iconView;
        public TextView nameView;
        public View rowLayout;

    }
}
