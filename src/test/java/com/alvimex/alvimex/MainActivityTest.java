package com.alvimex.alvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.alvimex.alvimex.auth.AuthActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstStartOpensTheLoginWithItsPhoneField() {
        MainActivity main = start(MainActivity.class, null);
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
        AuthActivity auth = start(AuthActivity.class, login);
        assertEquals(View.VISIBLE, auth.findViewById(R.id.number_et).getVisibility());
        assertTrue(auth.findViewById(R.id.number_et).isShown());
    }
}
