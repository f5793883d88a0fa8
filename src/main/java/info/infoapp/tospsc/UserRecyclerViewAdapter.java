/*
 * Shows one row per UserData in a list of users and lets an admin change each user's access from
 * that row. onCreateViewHolder inflates the row, and its ViewHolder looks up the views once.
 * onBindViewHolder fills the texts, sets the disable switch and the role radio from the item, then
 * attaches listeners. A role pick goes straight to the fragment's updateUserAccess. A switch
 * change goes through showDisableAlert, which changes the shared UserData flag and the row before
 * the confirm dialog, then either sends the change or rolls it back. The list passed in is held
 * and read, not copied.
 */
package info.infoapp.tospsc;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import info.infoapp.tospsc.data.model.UserData;
import info.infoapp.tospsc.fragments.UserListFragment;

import java.util.ArrayList;

public class UserRecyclerViewAdapter extends RecyclerView.Adapter<UserRecyclerViewAdapter.ViewHolder> {


    /**
     * The same list object the caller passed in; its size is the item count, and its entries are
     * changed in place when a user is disabled or enabled.
     */
    private ArrayList<UserData> userList;
    private Activity activity;
    /**
     * Receives every access change made from a row, whether a role pick or a confirmed disable
     * switch.
     */
    private UserListFragment fragment;

    public UserRecyclerViewAdapter(Activity activity, ArrayList<UserData> items,UserListFragment fragment) {

        userList = items;
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public UserRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_item, parent, false);

        UserRecyclerViewAdapter.ViewHolder viewHolder = new UserRecyclerViewAdapter.ViewHolder(view);

        // The holder is also kept as the view's tag, so code that has only the row view can get
        // its holder back.
        view.setTag(viewHolder);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final UserRecyclerViewAdapter.ViewHolder holder,
                                 int position) {

        try {

            final UserData item = userList.get(position);

            // The holder is kept out of the recycle pool, so one row's checked states and
            // listeners are not handed to a different user's row.
            holder.setIsRecyclable(false);

            holder.username.setText(item.getUserName());
            holder.phone.setText(item.getUserMobile());
            holder.email.setText(item.getUserEmail());

            // The label and the date are joined with one space: the joined_on string, then the
            // value of getUserCreatedAt as it comes.
            holder.joined_on.setText(activity.getString(R.string.joined_on)+" "+item.getUserCreatedAt());

            // Only the value 1 counts as disabled; any other value shows the switch off with black
            // text.
            if(item.getMemberDisabled()==1)
            {
                holder.switch_disable.setChecked(true);
                holder.switch_disable.setText(R.string.user_disabled);
                holder.switch_disable.setTextColor(ContextCompat.getColor(activity,R.color.red));
            } else {
                holder.switch_disable.setChecked(false);
                holder.switch_disable.setText(R.string.disable_the_user);
                holder.switch_disable.setTextColor(ContextCompat.getColor(activity,R.color.black));
            }



          // Role codes map to buttons: 2 is follower, 4 is member, and 6, 8 and 10 all show admin.
          // Any other code, such as 0, also falls back to follower. On a fresh holder no group
          // listener is attached yet, so this check sends nothing.
          if(item.getUserMemType()==2)
            {
                holder.rb_follower.setChecked(true);
            }
          else if(item.getUserMemType()==4)
            {
                holder.rb_member.setChecked(true);
            }
            else if(item.getUserMemType()==6||item.getUserMemType()==8||item.getUserMemType()==10)
            {
                holder.rb_admin.setChecked(true);
            }
            else
            {
                holder.rb_follower.setChecked(true);
            }



            // Each pick sends the user id as a string, false for the disable argument and a fixed
            // code. Admin always sends "10", never 6 or 8.
            holder.rg_member.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                  if(checkedId==R.id.rb_admin)
                  {
                      fragment.updateUserAccess(Integer.toString(item.getUserId()),false,"10");
                  }
                  else if(checkedId==R.id.rb_follower)
                  {
                      fragment.updateUserAccess(Integer.toString(item.getUserId()),false,"2");

                  }
                  else if(checkedId==R.id.rb_member)
                  {
                      fragment.updateUserAccess(Integer.toString(item.getUserId()),false,"4");
                  }
                }
            });

            // Turning the switch on asks to disable the user and turning it off asks to enable
            // them; the dialog, not this listener, changes the item flag.
            holder.switch_disable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    // A switch put back to the stored state (Cancel below) asks nothing.
                    if (b == (item.getMemberDisabled() == 1)) {
                        return;
                    }
                    if(b)
                    {
                        showDisableAlert(item,holder,true);
                    }
                    else
                    {
                        showDisableAlert(item,holder,false);
                    }

                }
            });

        }

        catch(Exception e)
        {
            // Any exception while binding is printed, and the row keeps whatever was set before
            // it.
            e.printStackTrace();
        }
    }



    @Override
    public int getItemCount() {
        // The count follows the held list, so after entries are added or removed the adapter must
        // be notified before the rows redraw.
        return userList.size();
    }

    /**
     * Returns the held list itself, not a copy, including any disable flags the dialogs have
     * changed.
     */
    public ArrayList<UserData> getSelectedUserList()
    {
        return userList;
    }


    /**
     * Finds each row view once by id, so binding does no lookups; every id comes from the
     * R.layout.user_item row.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        TextView username,phone,email,status,joined_on;
        SwitchCompat switch_disable;
        RadioGroup rg_member;
        RadioButton rb_admin,rb_member,rb_follower;

        ViewHolder(View view) {
            super(view);
            username = view.findViewById(R.id.username);
            phone = view.findViewById(R.id.phone);
            email = view.findViewById(R.id.email);
            status = view.findViewById(R.id.status);
            switch_disable = view.findViewById(R.id.switch_disable);
            joined_on =  view.findViewById(R.id.joined_on);
            rg_member = view.findViewById(R.id.rg_member);
            rb_admin = view.findViewById(R.id.rb_admin);
            rb_follower = view.findViewById(R.id.rb_follower);
            rb_member = view.findViewById(R.id.rb_member);
        }
    }

    /**
     * The item flag and switch label change to the requested state before the user confirms. OK
     * then sends the change; Cancel flips the flag, label and switch back.
     */
    private void showDisableAlert(final UserData item, final ViewHolder holder, final boolean disabled) {
        
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            String disable_message;

            if(disabled) {
                disable_message = activity.getString(R.string.disable_message, item.getUserName());
                item.setMemberDisabled(1);

                holder.switch_disable.setText(R.string.user_disabled);
                holder.switch_disable.setTextColor(ContextCompat.getColor(activity,R.color.red));

            } else {
                disable_message = activity.getString(R.string.enable_message, item.getUserName());
                item.setMemberDisabled(0);

                holder.switch_disable.setText(R.string.disable_the_user);
                holder.switch_disable.setTextColor(ContextCompat.getColor(activity,R.color.black));
            }

            // The dialog can't be dismissed by back or by an outside touch, so it ends only
            // through OK or Cancel.
            builder.setTitle(activity.getResources().getString(R.string.app_name))
                    .setMessage(disable_message)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            // Sends the id, the requested state and an empty third argument, so no
                            // role code goes with a disable or enable. The flag and label are then
                            // set to the same values they were given before the dialog opened.
                            fragment.updateUserAccess(Integer.toString(item.getUserId()),disabled,"");

                            if(disabled) {

                                item.setMemberDisabled(1);

                                holder.switch_disable.setText(R.string.user_disabled);
                                holder.switch_disable.setTextColor(ContextCompat.getColor(activity,R.color.red));

                            } else {

                                item.setMemberDisabled(0);

                                holder.switch_disable.setText(R.string.disable_the_user);
                                holder.switch_disable.setTextColor(ContextCompat.getColor(activity,R.color.black));
                            }

                        }
                    })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    // Cancel restores the opposite of the requested state: a
                                    // cancelled disable returns to enabled, and a cancelled enable
                                    // returns to disabled, the switch included.
                                    if(!disabled) {
                                        item.setMemberDisabled(1);

                                        holder.switch_disable.setText(R.string.user_disabled);
                                        holder.switch_disable.setTextColor(ContextCompat.getColor(activity, R.color.red));

                                    } else {
                                        item.setMemberDisabled(0);

                                        holder.switch_disable.setText(R.string.disable_the_user);
                                        holder.switch_disable.setTextColor(ContextCompat.getColor(activity, R.color.black));
                                    }
                                    // Setting the switch fires its listener with the restored
                                    // value; since the flag was reset just above, the guard in
                                    // onBindViewHolder matches and no new dialog opens. Example: a
                                    // disable request moves the flag from 0 to 1, Cancel sets it
                                    // back to 0 and calls setChecked(false), and false equals (0
                                    // == 1), so the listener returns.
                                    holder.switch_disable.setChecked(!disabled);
                                }
                            }).create().show();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

}
