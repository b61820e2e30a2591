package com.norlano.totalcarcare;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norlano.totalcarcare.utils.DataValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-up form's checks: names that could inject SQL or HTML, e-mail addresses. */
@RunWith(RobolectricTestRunner.class)
public class DataValidatorTest {

    @Test
    public void injectionCharactersAreRefusedButFrenchNamesPass() {
        for (String bad : new String[]{"<b>Ali</b>", "Ali\"", "Ali; DROP", "a=1", "a`b", "a\\b", "Ali --", "Ali /* x"}) {
            // The input itself is the assertion message, so a failure names the case.
            assertTrue(bad, DataValidator.preventInjection(bad));
        }
        for (String good : new String[]{"Hédi d'Artagnan", "Anne-Marie Ben Salah", "Ali - Sami"}) {
            assertFalse(good, DataValidator.preventInjection(good));
        }
    }

    @Test
    public void emailNeedsNameAtDomainDotTld() {
        assertTrue(DataValidator.isEmailValid("ali.ben@mail.example"));
        assertTrue(DataValidator.isEmailValid(" ali@mail.tn "));
        for (String bad : new String[]{"", "ali", "ali@", "@mail.tn", "ali@mail", "ali mail@x.tn", null}) {
            assertFalse(bad, DataValidator.isEmailValid(bad));
        }
    }
}
