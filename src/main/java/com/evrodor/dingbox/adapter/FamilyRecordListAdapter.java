/*
 * Shows one RecyclerView list holding two kinds of rows, family requests and family members,
 * chosen by the runtime class of each item. Request rows are either a request the user sent by
 * short message, showing its waiting or refused state, or an incoming request with accept and
 * refuse buttons. Member rows show a name, a notification dot and a medication status from
 * updateStatus. Every click goes to the single OnItemClick listener, which may be absent.
 */
package com.evrodor.dingbox.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.data.response.ResFamily;
import com.evrodor.dingbox.data.response.ResFamilyRequest;

import java.util.ArrayList;
import java.util.List;

public class FamilyRecordListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnItemClick listener;

    /**
     * Holds both ResFamilyRequest and ResFamily objects in display order.
     */
    private ArrayList<Object> items = new ArrayList<>();

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list
     * are not shown until setItems is called again.
     */
    public void setItems(List<Object> resFamilies) {
        items.clear();
        items.addAll(resFamilies);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new FamilyRequestHolder(
                    inflater.inflate(R.layout.ding_family_request_item, parent, false));
        } else {
            return new FamilyMemberHolder(
                    inflater.inflate(R.layout.ding_family_member_item, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object o = items.get(position);
        if (o instanceof ResFamily) {
            return 1;
        } else if (o instanceof ResFamilyRequest) {
            return 0;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {

        if (getItemViewType(i) == 0) {
            final ResFamilyRequest requestInfo =
                    (ResFamilyRequest) items.get(viewHolder.getAdapterPosition());
            FamilyRequestHolder holder = (FamilyRequestHolder) viewHolder;
            // A sent request shows the receiver's name and a "message sent" note. The accept and
            // refuse container is hidden, and the status line reads either "refused by the other
            // side" or "waiting for verification".
            if (requestInfo.isApplyTypeOne()) { // send short message
                holder.nameText.setText(requestInfo.getReceiverName());
                holder.actionText.setText("短信已发送");
                holder.acceptRefuseContainer.setVisibility(View.GONE);
                holder.waitingText.setVisibility(View.VISIBLE);

                if (requestInfo.isProcessResultThree()) {
                    holder.waitingText.setText("对方已拒绝");
                } else {
                    holder.waitingText.setText("等待对方验证通过");
                }
            } else {
                // An incoming request shows the sender's name and the action "asks to add you as
                // family", with accept and refuse visible.
                holder.nameText.setText(requestInfo.getSenderName());
                holder.actionText.setText("请求添加您为家人");
                holder.acceptRefuseContainer.setVisibility(View.VISIBLE);
                holder.waitingText.setVisibility(View.GONE);
                holder.acceptText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click looks up the item again by the holder's current adapter
                        // position, so it acts on the request now in that row. With no listener
                        // set, the click does nothing.
                        if (listener != null) {
                            ResFamilyRequest requestInfo =
                                    (ResFamilyRequest) items.get(viewHolder.getAdapterPosition());
                            listener.onAccept(requestInfo.familyApplyId);
                        }
                    }
                });

                holder.refuseText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            ResFamilyRequest requestInfo =
                                    (ResFamilyRequest) items.get(viewHolder.getAdapterPosition());
                            listener.onRefuse(requestInfo.familyApplyId);
                        }
                    }
                });
            }
        } else if (getItemViewType(i) == 1) {
            final ResFamily familyInfo = (ResFamily) items.get(viewHolder.getAdapterPosition());
            FamilyMemberHolder holder = (FamilyMemberHolder) viewHolder;
            holder.nameText.setText(familyInfo.getProfileName());
            // The red dot is shown exactly when notifications are enabled for that member.
            holder.redPoint.setVisibility(familyInfo.isNotificationEnabled() ? View.VISIBLE : View.GONE);
            updateStatus(holder.statusText, familyInfo);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        ResFamily familyInfo = (ResFamily) items.get(viewHolder.getAdapterPosition());
                        listener.onMemberClick(familyInfo);
                    }
                }
            });
            // A spacer is shown on a member row whose previous row is a request, when the position
            // is above 0. This separates the request block from the members.
            if(viewHolder.getAdapterPosition() > 0 && getItemViewType(viewHolder.getAdapterPosition() - 1) == 0){
                holder.paddingView.setVisibility(View.VISIBLE);
            }else{
                holder.paddingView.setVisibility(View.GONE);
            }
        }
    }

    public void updateStatus(TextView textView, ResFamily family) {
        // With a record present, status zero maps to unknown; one, two and three map to correct;
        // four to forgotten; and five to abnormal. Any other status leaves the text and icon
        // unchanged. Without a record, "no record" is shown.
        if (family.isMrecordPresent()) { // 有数据
            if (family.isMedicationStatusZero()) { // 未知
                textView.setText(R.string.ding_plan_detail_state_unknown);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ding_unknown_record_icon,
                        0, 0, 0);
            } else if (family.isMedicationStatusOne()
                    || family.isMedicationStatusTwo()
                    || family.isMedicationStatusThree()) {
                textView.setText(R.string.ding_plan_detail_state_correct);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ding_ontime_record_icon,
                        0, 0, 0);
            } else if (family.isMedicationStatusFour()) {
                textView.setText(R.string.ding_plan_detail_state_forget);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ding_forgot_eat_icon,
                        0, 0, 0);
            } else if (family.isMedicationStatusFive()) {
                textView.setText(R.string.ding_plan_detail_state_abnormal);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ding_wrong_record_icon,
                        0, 0, 0);
            }
        } else {
            textView.setText(R.string.ding_plan_detail_state_no_record);
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ding_no_record_icon,
                    0, 0, 0);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces any earlier listener; passing null turns all row actions into no-ops.
     */
    public void setOnItemClick(OnItemClick listener) {
        this.listener = listener;
    }

    public interface OnItemClick {
        void onAccept(int familyApplyId);

        void onRefuse(int familyApplyId);

        void onMemberClick(ResFamily resFamily);
    }

    public class FamilyMemberHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private TextView statusText;
        private ImageView redPoint;
        private View paddingView;

        public FamilyMemberHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.name);
            statusText = (TextView) view.findViewById(R.id.family_status);
            redPoint = (ImageView) view.findViewById(R.id.red_point);
            paddingView = view.findViewById(R.id.padding);
        }
    }

    public class FamilyRequestHolder extends RecyclerView.ViewHolder {

        public TextView nameText;
        public TextView actionText;
        public TextView acceptText;
        public TextView refuseText;
        public LinearLayout acceptRefuseContainer;
        public TextView waitingText;

        /**
         * The view ids looked up here must exist in the request row layout inflated for type 0.
         */
        public FamilyRequestHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.name);
            actionText = (TextView) itemView.findViewById(R.id.action);
            acceptText = (TextView) itemView.findViewById(R.id.accept);
            refuseText = (TextView) itemView.findViewById(R.id.refuse);
            acceptRefuseContainer =
                    (LinearLayout) itemView.findViewById(R.id.accept_refuse_container);
            waitingText = (TextView) itemView.findViewById(R.id.waiting);
        }
    }
}
