/*
 * Robolectric tests of two view models. ReportProblemViewModel.validateEmail posts EMPTY, INVALID
 * or VALID to its LiveData, and RegistrationViewModel.makeValidation posts a map from each failing
 * field to its message.
 */
package com.sollavo.v2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nobexinc.v2.rc.R;
import com.sollavo.v2.presenters.repository.RegistrationRepository;
import com.sollavo.v2.presenters.repository.RegistrationRepository.ValidationResponse;
import com.sollavo.v2.presenters.repository.ReportProblemRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

/**
 * The e-mail check of the report screen and the registration form's validation map.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFormsTest {

    @Test
    public void reportEmailIsEmptyInvalidOrValid() {
        ReportProblemViewModel model = new ReportProblemViewModel(new ReportProblemRepository(RuntimeEnvironment.getApplication()));
        model.validateEmail("");
        assertEquals(ReportProblemViewModel.MatchEmailResult.EMPTY, model.getEmailLivData().getValue());
        model.validateEmail("listener@station");
        assertEquals(ReportProblemViewModel.MatchEmailResult.INVALID, model.getEmailLivData().getValue());
        model.validateEmail("listener@station.fm");
        assertEquals(ReportProblemViewModel.MatchEmailResult.VALID, model.getEmailLivData().getValue());
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void registrationChecksEveryFieldAndLoginOnlyEmailAndPassword() {
        // The registration repository is given a fully set-up Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RegistrationViewModel model = new RegistrationViewModel(new RegistrationRepository(activity));

        // A name of one space counts as empty. The errors come in field order (name, surname,
        // e-mail, password), so the map keeps insertion order. The repeat password, empty like the
        // password, raises no error.
        model.makeValidation(" ", "", "", "", "");
        Map<ValidationResponse, String> errors = model.getValidationLiveData().getValue();
        assertEquals(Arrays.asList(ValidationResponse.NAME, ValidationResponse.SURNAME,
                ValidationResponse.EMAIL, ValidationResponse.PASSWORD), Arrays.asList(errors.keySet().toArray()));
        assertEquals(text(R.string.email_cant_be_empty), errors.get(ValidationResponse.EMAIL));

        // The bad e-mail "ann@" and the differing passwords give exactly these two errors.
        model.makeValidation("Ann", "Lee", "ann@", "secret", "other");
        errors = model.getValidationLiveData().getValue();
        assertEquals(text(R.string.email_not_valid), errors.get(ValidationResponse.EMAIL));
        assertEquals(text(R.string.registration_passwords_differ), errors.get(ValidationResponse.REPEAT_PASSWORD));
        assertEquals(2, errors.size());

        model.makeValidation("Ann", "Lee", "ann@station.fm", "secret", "secret");
        assertTrue(model.getValidationLiveData().getValue().isEmpty());

        // In LOGIN mode only e-mail and password are checked, so an empty name, surname and repeat
        // password pass.
        model.changeEmailType(RegistrationRepository.EmailType.LOGIN);
        model.makeValidation("", "", "ann@station.fm", "secret", "");
        assertTrue(model.getValidationLiveData().getValue().isEmpty());
    }
}
