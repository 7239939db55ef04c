/*
 * Binds a ranking list, one row per entry in JRankData.toppers, showing rank, name, school, score
 * and days. Rows are styled by gender through two maps keyed "M" and "F" that the constructor
 * fills. The row whose stud_id equals self_stud_id gets a highlighted background, white name and
 * days text and the active rank circle, and only that row can show edit buttons when its name or
 * school looks missing. Their clicks go to the listener with the whole data and the row position.
 * Rows are reused through a ViewHolder, so each bind sets the styled properties again for both
 * cases.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JRankData;
import com.velritix.ane.AirTWShare.Models.JRankItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.SMGameToppersFragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GameToppersAdapter extends BaseAdapter {

	/**
	 * Receives edit clicks from the own row, with the adapter's current data and that row's
	 * position.
	 */
	public interface GameToppersAdapterListener {
		void onClickEditName(Context context, SMGameToppersFragment fragment, JRankData data, int pos, int self_stud_id);
		void onClickEditSchool(Context context, SMGameToppersFragment fragment, JRankData data, int pos, int self_stud_id);
	}
	
	JRankData data = null;
	int self_stud_id;
	Context context;
	SMGameToppersFragment ownerFragment;

	LayoutInflater inflater;

	Map<String, Integer> colors = new HashMap<String, Integer>();
	Map<String, Integer> rank_bgs = new HashMap<String, Integer>();
	
	private GameToppersAdapterListener mListener = null;
	
	/**
	 * One holder lives per row view; initControls looks the views up again and rebinds them on
	 * every getView.
	 */
	private class ViewHolder{
		public TextView tvRank;
		public TextView tvName;
		public TextView tvScore;
		public TextView tvLocation;
		public TextView tvDays;
		public Button btnEditName;
		public Button btnEditSchool;
		public ColorStateList daysColors;
		
		public void initControls(View view, JRankItem item){
			tvRank = (TextView) view.findViewById(R.id.tvRank);
			tvName = (TextView) view.findViewById(R.id.tvName);
			tvScore = (TextView) view.findViewById(R.id.tvScore);
			tvLocation = (TextView) view.findViewById(R.id.tvLocation);
			tvDays = (TextView) view.findViewById(R.id.tvDays);
			// Captured on the first bind, before any own-row override, so later binds can restore
			// the layout's day colours on recycled views.
			if(daysColors == null)
				daysColors = tvDays.getTextColors();
			btnEditName = (Button) view.findViewById(R.id.btnEditName);
			btnEditSchool = (Button) view.findViewById(R.id.btnEditSchool);

			tvRank.setText(String.valueOf(item.rank));
			tvName.setText(item.name);
			tvLocation.setText(item.loc);
			// Rounds half up to a whole number, e.g. a score of 12.5 shows as 13.
			tvScore.setText(String.format(Locale.getDefault(), "%.0f", item.score));
			tvDays.setText(item.days);
			
			int name_visibility = View.GONE;
			int school_visibility = View.GONE;
			// Only the own row may show edit buttons: name when empty or "None" in any case,
			// school when empty or shorter than two characters after trimming, e.g. " a ".
			if(item.stud_id == self_stud_id){
				if(item.name.isEmpty() || item.name.equalsIgnoreCase("None"))
					name_visibility = View.VISIBLE;
				if(item.loc.isEmpty() || item.loc.trim().length() < 2)
					school_visibility = View.VISIBLE;
			}
			// Both visibilities are set on every bind so a recycled own row does not leave buttons
			// showing on another entry.
			btnEditName.setVisibility(name_visibility);
			btnEditSchool.setVisibility(school_visibility);

			Typeface font = Extension.getFont("Montserrat-Regular");
			tvRank.setTypeface(font);
			tvName.setTypeface(font);
			tvLocation.setTypeface(font);
			tvScore.setTypeface(font);
			tvDays.setTypeface(font);
			
			// The maps hold "M" and "F"; any other gender, null included, is styled as "F", as
			// getView colours the own row.
			String gender = TextUtils.equals(item.gender, "M") ? "M" : "F";
			tvRank.setBackgroundResource(rank_bgs.get(gender));	// circle with gender-based border
			tvRank.setTextColor(colors.get(gender));
			tvName.setTextColor(colors.get(gender));
			tvDays.setTextColor(daysColors);
			
			// Runs after the gender styling so its white text and active circle win on the own
			// row.
			if(item.stud_id == self_stud_id){
				int clr = context.getResources().getColor(R.color.white);
				tvRank.setBackgroundResource(circleActive);
				tvName.setTextColor(clr);
				tvDays.setTextColor(clr);
			}										
		}
	}

	public GameToppersAdapter(Context ctx, SMGameToppersFragment fragment, JRankData pData, int selfStudId, GameToppersAdapterListener listener){
		context = ctx;
		ownerFragment = fragment;
		data = pData;
		self_stud_id = selfStudId;
		inflater = LayoutInflater.from(ctx);
		mListener = listener;
		
		colorBoy = ctx.getResources().getColor(R.color.boy);
		colorGirl = ctx.getResources().getColor(R.color.girl);
		colorBG = ctx.getResources().getColor(R.color.bg);
		colorOutline = ctx.getResources().getColor(R.color.outline);

		circleBoy = R.drawable.circle_rank_boy;
		circleGirl = R.drawable.circle_rank_girl;
		circleActive = R.drawable.circle_rank_active;

		// Fills the maps from the fields assigned just above, so these lines must stay after them.
		colors.put("M", colorBoy);
		colors.put("F", colorGirl);
		rank_bgs.put("M", circleBoy);
		rank_bgs.put("F", circleGirl);
	}
	
	public void setData(JRankData pData){
		data = pData;
		notifyDataSetChanged();
	}
	
	public JRankData getData(){
		return data;
	}
	
	@Override
	public int getCount(){
		// A null data shows as an empty list.
		return data != null ? data.toppers.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data != null ? data.toppers.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	int colorBoy;
	int colorGirl;
	int colorBG;
	int colorOutline;
	
	int circleBoy;
	int circleGirl;
	int circleActive;
	
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent){
		View v = convertView;
		JRankItem item = (JRankItem) getItem(pos);
		
		ViewHolder holder;
		
		// A new row gets a fresh holder stored in its tag; recycled rows reuse theirs.
		if(v == null){
			v = inflater.inflate(R.layout.sugarmaths_list_item_ranking, parent, false);
			holder = new ViewHolder();
			v.setTag(holder);
		}
		else{
			holder = (ViewHolder)v.getTag();
		}
		// The own row uses a gender rank colour and any other row white, so a recycled row loses
		// an earlier highlight.
		if(item.stud_id == self_stud_id){
			int clr = TextUtils.equals(item.gender, "M") ? context.getResources().getColor(R.color.boy_rank) : context.getResources().getColor(R.color.girl_rank); 
			v.setBackgroundColor(clr);
		}
		else{
			v.setBackgroundColor(Color.WHITE);
		}
		holder.initControls(v, item);
		
		// Listeners are replaced on each bind so the captured pos always matches the entry now
		// shown.
		holder.btnEditName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null){
					mListener.onClickEditName(context, ownerFragment, data, pos, self_stud_id);
				}
			}
		});
		holder.btnEditSchool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null){
					mListener.onClickEditSchool(context, ownerFragment, data, pos, self_stud_id);
				}
			}
		});
		
		return v;
	}
}
