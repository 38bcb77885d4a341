package org.vd.dragon.language

import org.vd.base.lib.AppLanguage

// Registers the translations for every UI text key.
object LanguageConfigInit: (AppLanguage) -> Unit {
    /**
     * Being an object of type (AppLanguage) -> Unit, this can be passed anywhere a function taking
     * an AppLanguage is expected. Each call pairs a text key with the entry that holds its text.
     */
    override fun invoke(language: AppLanguage) {
        // Keys are plain strings, so a lookup elsewhere has to use the exact same spelling, case
        // and spacing as written here, or it will not find this entry.
        // The key is used exactly as spelled; renaming it means changing every place that looks it
        // up.
        language.language("Read and agree",ReadAndAgree)
        language.language("User Agreement",UserAgreement)
        // "User Agreement1" and "Privacy Policy1" are keys distinct from "User Agreement" and
        // "Privacy Policy", each with its own entry.
        language.language("User Agreement1",UserAgreementTitle)
        language.language("Configuration not obtained",ConfigNotObtained)
        language.language("Open failed",OpenFailed)
        language.language("and",And)
        language.language("Privacy Policy",PrivacyPolicy)
        language.language("Privacy Policy1",PrivacyPolicyTitle)
        language.language("Please enter your account number",EnterAccount)
        language.language("enter password",EnterPassword)
        language.language("Please read and check the agreement",PleaseReadAndCheckAgreement)
        language.language("Login failed",LoginFailed)
        language.language("Login",Login)
        language.language("Sign up now",SignUpNow)
        language.language("forget the password?",ForgotPassword)
        language.language("Register",Register)
        language.language("Username length cannot be less than 8 characters",UsernameTooShort)
        language.language("Username length cannot be longer than 32 characters",UsernameTooLong)
        language.language("The password length cannot be less than 8 characters",PasswordTooShort)
        language.language("please input your email",EnterEmail)
        language.language("More",LanguageConfigInit1142)
        language.language("Classification",LanguageConfigInit1143)
        language.language("Popular apps",LanguageConfigInit1144)
        language.language("App ranking",LanguageConfigInit1145)
        language.language("Get VIP Membership",LanguageConfigInit1146)
        language.language("Upgrade Premium",LanguageConfigInit1147)
        language.language("Try swiping right",LanguageConfigInit1148)
        language.language("I'm new and don't know what to do",LanguageConfigInit1149)
        language.language("Announcement",LanguageConfigInit1150)
        language.language("OK",LanguageConfigInit1151)
        language.language("Browser",LanguageConfigInit1152)
        language.language("The webpage failed to load",LanguageConfigInit1153)
        language.language("Tips0",LanguageConfigInit1154)
        language.language("Payment results",LanguageConfigInit1155)
        language.language("Having trouble paying?",LanguageConfigInit1156)
        // This key starts with a space and is written in Chinese, so any lookup has to include
        // that leading space and the same characters to match.
        language.language(" 您的会员即将到期，请及时充值",LanguageConfigInit1157)
        language.language("VIP即将到期，请及时续费",LanguageConfigInit1158)
        // From here on a space follows the comma in each call; the space only affects formatting,
        // not the key or the entry.
        language.language("App Routing", LanguageConfigInit1159)
        language.language("Per-app routing", LanguageConfigInit1160)
        language.language("App routing intro", LanguageConfigInit1161)
    }
}
