package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovik.innogy.R;

import java.util.ArrayList;

/**
 * Lists thermostat terminal names, one row each, with a label, a matching icon and rounded corners
 * on the first and last rows.
 */
public class ThermostatTerminalAdapter extends BaseAdapter {

    private LayoutInflater inflater         = null;
    private ArrayList<String> terminals     = null;
    private TerminalViewHolder holder       = null;
    private Context context                 = null;

    public ThermostatTerminalAdapter(Context context, ArrayList<String> terminals) {

        this.context = context;
        inflater = LayoutInflater.from(context);

        // The list is kept by reference, so changes to it show once the list view is refreshed.
        this.terminals = terminals;
    }

    /**
     * Returns the count of the listview.
     *
     * @return number of terminals in the list.
     */
    @Override
    public int getCount() {

        return terminals.size();
    }

    /**
     * Returns the id of the object.
     *
     * @param position int position of the list.
     * @return long value of the id.
     */
    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids follow row order, not terminal names.
        return position;
    }

    /**
     * Returns specific object of the index.
     *
     * @param position int position of the list.
     * @return terminal name at the position.
     */
    @Override
    public Object getItem(int position) {

        return terminals.get(position);
    }

    /**
     * Returns the view of the object.
     *
     * @param position int position of the list.
     * @param convertView View of the list.
     * @param parent ViewGroup of the list.
     * @return View object.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if(v == null) {

            holder = new TerminalViewHolder();
            v = inflater.inflate(R.layout.thermostat_terminal_row, null);

            holder.label = (TextView) v.findViewById(R.id.tv_terminal);
            holder.icon = (ImageView) v.findViewById(R.id.iv_terminal);
            holder.background = v.getBackground();

            // The holder is stored as the tag so a recycled row can skip the view lookups.
            v.setTag(holder);
        }

        else holder = (TerminalViewHolder) v.getTag();

        holder.label.setText(terminals.get(position));
        holder.icon.setBackgroundResource(resolveTerminalIcon(this.context, terminals.get(position)));

        // A one-row list gets only the top background, because the first branch wins.
        if(position == 0) v.setBackgroundResource(R.drawable.bg_round_light_rect_top);
        else if(position == (terminals.size() - 1)) v.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
        else v.setBackgroundDrawable(holder.background);

        return v;
    }

    /**
     * Returns the icon drawable of the terminal.
     *
     * @param terminal String value of the terminal.
     * @return Integer value of the drawable.
     */
    private int resolveTerminalIcon(Context ctx, String terminal) {

        // Names are matched against the current locale's string resources, so a terminal must
        // equal that text exactly and must not be null.
        if(terminal.equals(ctx.getResources().getString(R.string.terminal_y1))) {

            return R.drawable.icon_thermostat_terminal_black_y1;
        }

        else if(terminal.equals(ctx.getResources().getString(R.string.terminal_g))) {

            return R.drawable.icon_thermostat_terminal_black_g;
        }

        else if(terminal.equals(ctx.getResources().getString(R.string.terminal_w1))) {

            return R.drawable.icon_thermostat_terminal_black_w1;
        }

        else if(terminal.equals(ctx.getResources().getString(R.string.terminal_rc))) {

            return R.drawable.icon_thermostat_terminal_black_rc;
        }

        else if(terminal.equals(ctx.getResources().getString(R.string.terminal_rh))) {

            return R.drawable.icon_thermostat_terminal_black_rh;
        }

        else if(terminal.equals(ctx.getResources().getString(R.string.terminal_b))) {

            return R.drawable.icon_thermostat_terminal_black_b;
        }

        else if(terminal.equals(ctx.getResources().getString(R.string.terminal_o))) {

            return R.drawable.icon_thermostat_terminal_black_o;
        }

        else if(terminal.equals(ctx.getResources().getString(R.string.terminal_w2))) {

            return R.drawable.icon_thermostat_terminal_black_w2;
        }

        else if(terminal.equals(ctx.getResources().getString(R.string.terminal_y2))) {

            return R.drawable.icon_thermostat_terminal_black_y2;
        }

        else if(terminal.equals(ctx.getResources().getString(R.string.terminal_c))) {

            return R.drawable.icon_thermostat_terminal_black_c;
        }

        // Any name that matches none of the terminals gets this default icon.
        return R.drawable.thumbnail_default;
    }

    /**
     * Provides access to each view items of the row.
     */
    class TerminalViewHolder {

        public TextView label = null;
        public ImageView icon = null;
        public Drawable background = null;
    }
}
