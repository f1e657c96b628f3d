/*
 * Lets the user send a feedback message, with an optional reply e-mail, to the server. The draft
 * is restored from the "feedback_last_email" and "feedback_last_message" options when the screen
 * opens and written there again before each send, so a failed send keeps the text. Sending uses an
 * asynchronous "Update"/"feedbackSave" call behind a progress layer; a positive feedback_id clears
 * the draft and closes the screen after a thanks alert, any other answer shows an error and leaves
 * the form as it is.
 */
package org.calvanix.botsyncplus.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.calvanix.baron.Misc;
import org.calvanix.baron.callbacks.Callback;
import org.calvanix.baron.network.UniAPI;
import org.calvanix.baron.network.UniApiJSON;
import org.calvanix.botsyncplus.BotSyncPlus;
import org.calvanix.botsyncplus.R;

public class FeedbackActivity extends AppCompatActivity {

    private Context context;

    private TextView labelEmail;
    private TextView labelMessage;
    private EditText editEmail;
    private EditText editMessage;
    private Button buttonSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored for the alert helpers and the asynchronous result callback, which run inside
        // anonymous classes.
        context=this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.botsyncplus);
        getSupportActionBar().setTitle(BotSyncPlus.t("Feedback"));


        labelEmail=(TextView) findViewById(R.id.label_email);
        labelEmail.setText(BotSyncPlus.t("Your e-mail"));

        labelMessage=(TextView) findViewById(R.id.label_message);
        labelMessage.setText(BotSyncPlus.t("Message"));

        editEmail=(EditText) findViewById(R.id.email);
        editEmail.setHint(BotSyncPlus.t("For sending answer (optional)"));

        editMessage=(EditText) findViewById(R.id.message);
        editMessage.setHint(BotSyncPlus.t("Anythink you are interested in or tip for new feature ..."));

        buttonSend=(Button) findViewById(R.id.button_send);
        buttonSend.setText(BotSyncPlus.t("Send"));
        buttonSend.setOnClickListener((view)-> onSendClick() );


        String lastEmail=BotSyncPlus.getInstance().dbh.option("feedback_last_email");
        // A saved value fills a field only when it is non-null and non-empty; otherwise the
        // layout's empty field and hint stay.
        if(lastEmail!=null && lastEmail.length()>0)editEmail.setText(lastEmail);
        String lastMessage=BotSyncPlus.getInstance().dbh.option("feedback_last_message");
        if(lastMessage!=null && lastMessage.length()>0)editMessage.setText(lastMessage);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    private void onSendClick(){
        // Only the message is required; an empty e-mail is sent as an empty string.
        if(editMessage.getText().length()<=0){
            Misc.AlertInfo(context, BotSyncPlus.t("Message"), BotSyncPlus.t("Your message is empty!"));
            return;
        }
        // Saved before the request starts, so the draft is still there if the send fails or the
        // app is closed while waiting.
        BotSyncPlus.getInstance().dbh.option("feedback_last_email",editEmail.getText().toString());
        BotSyncPlus.getInstance().dbh.option("feedback_last_message",editMessage.getText().toString());
        BotSyncPlus.getInstance().API().c("Update").m("feedbackSave").
                param("device_id", Misc.deviceId()).
                param("email",editEmail.getText().toString()).
                param("message",editMessage.getText().toString()).
                setProgressLayer(context, BotSyncPlus.t("Sending...")).
                getObjectAsync(new UniAPI.UniAPIonResult() {
                    @Override
                    public void onResult(UniApiJSON json) {
                        // Success needs both a response and a feedback_id above 0; a null response
                        // or an id of 0 takes the error branch.
                        if(json!=null && json.getInt("feedback_id")>0){
                            // Runs only after the server has accepted the message, overwriting
                            // both stored draft values with null.
                            BotSyncPlus.getInstance().dbh.option("feedback_last_email",null);
                            BotSyncPlus.getInstance().dbh.option("feedback_last_message",null);
                            Misc.AlertInfo(context, BotSyncPlus.t("Thanks"), BotSyncPlus.t("Your feedback was sent successfully."), new Callback(){
                                @Override
                                public void Void() {
                                    FeedbackActivity.this.finish();
                                    // This class does not override finish(), so the slide
                                    // animation is set here, after finish().
                                    FeedbackActivity.this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
                                }
                            });
                        }else{
                            // The draft stays both on screen and in the options, so the user can
                            // retry at once or after reopening the screen.
                            Misc.Alert(context,BotSyncPlus.t("Error"),BotSyncPlus.t("Sending of your feedback failed.\nCheck connection to Internet and try again later."));
                        }
                    }
                });
    }
}
