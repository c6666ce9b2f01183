/*
 * Lets ViewModelProvider build a LoginViewModel with no constructor arguments; a requested class
 * that is neither LoginViewModel nor one of its supertypes is rejected with
 * IllegalArgumentException.
 */
package com.ralrizo.truvet.truvetdmsnew;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * ViewModel provider factory to instantiate LoginViewModel.
 */
public class LoginViewModelFactory implements ViewModelProvider.Factory {

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            return (T) new LoginViewModel();
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
