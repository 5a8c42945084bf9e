/*
 * Binds each InstagramAccount in the given list to an item_account row and turns a tap into a
 * selection shared through InstagramAccount's static fields. A tap stores the account and its
 * position. It shows the new-password field only when the picked account has flag_need_newpsw set,
 * and redraws every row so the grey highlight follows the selection. The list is held by
 * reference, so whoever changes it must then call a notify method.
 */
package com.solsavik.mvapp;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solsavik.mvapp.interfaces.ItemClickListener;
import com.solsavik.mvapp.utils.DownloadImageFromInternet;

import java.util.ArrayList;

/**
 * The accounts list: picture, @name and status of each account. A tap picks the account and marks its row.
 */
public class InstagramAccountAdapter extends RecyclerView.Adapter<InstagramAccountAdapter.ViewHolder>
        implements ItemClickListener {

    private ArrayList<InstagramAccount> accountsList;
    /**
     * Field belongs to the hosting screen; the adapter only toggles its visibility.
     */
    private EditText editTextNewPsw;

    public InstagramAccountAdapter(ArrayList<InstagramAccount> accountsList, EditText editTextNewPsw) {
        this.accountsList = accountsList;
        this.editTextNewPsw = editTextNewPsw;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        InstagramAccount account = accountsList.get(position);
        // A new download starts on every bind, including when a recycled row is rebound, so
        // scrolling and each notifyDataSetChanged request the pictures again.
        new DownloadImageFromInternet(holder.imageViewProfile).execute(account.getProfile_picture());
        holder.textViewUname.setText("@" + account.getEnvoltura_uname());
        holder.textViewStatus.setText(account.getText_account_status());
        // Identity comparison: only the exact object stored by onClick is marked, so an equal
        // account from a reloaded list would stay transparent.
        holder.itemView.setBackgroundColor(account == InstagramAccount.currentItem ? Color.LTGRAY : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return accountsList.size();
    }

    @Override
    public void onClick(View view, int position) {
        InstagramAccount.currentItem = accountsList.get(position);
        InstagramAccount.currentItemPosition = position;
        editTextNewPsw.setVisibility(InstagramAccount.currentItem.isFlag_need_newpsw() ? View.VISIBLE : View.INVISIBLE);
        // The whole list is refreshed because the position of the previously marked row is not
        // kept, and that row must lose its grey.
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageViewProfile;
        TextView textViewUname, textViewStatus;

        ViewHolder(View itemView) {
            super(itemView);
            imageViewProfile = itemView.findViewById(R.id.imageViewProfile);
            textViewUname = itemView.findViewById(R.id.textViewUname);
            textViewStatus = itemView.findViewById(R.id.textViewStatus);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the holder's current adapter position rather than the one it was bound at, so
            // the picked account matches the row as it stands now.
            InstagramAccountAdapter.this.onClick(view, getAdapterPosition());
        }
    }
}
