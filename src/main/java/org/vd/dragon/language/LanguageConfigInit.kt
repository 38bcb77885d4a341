/*
 * Supplies one callable object that, when invoked with an AppLanguage, makes a fixed series of
 * language(key, value) calls, each pairing a literal text key with an identifier from this
 * package. Because the object is itself of type (AppLanguage) -> Unit, it can be passed wherever
 * such a callback is accepted, or called directly as LanguageConfigInit(language). It keeps no
 * state, so each invocation repeats the same calls in the same order.
 */
package org.vd.dragon.language

import org.vd.base.lib.AppLanguage

// Registers the translations for every UI text key.
object LanguageConfigInit: (AppLanguage) -> Unit {
    /**
     * Keys are passed exactly as written, so their case, spacing and punctuation are part of each
     * key. For example, "forget the password?" is all lowercase and ends with a question mark.
     */
    override fun invoke(language: AppLanguage) {
        language.language("Read and agree",ReadAndAgree)
        language.language("User Agreement",UserAgreement)
        // The "1" suffix keeps this key distinct from "User Agreement" on the line above, so each
        // can carry its own value. "Privacy Policy1" follows the same pattern.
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
        language.language("More",More)
        language.language("Classification",Classification)
        language.language("Popular apps",PopularApps)
        language.language("App ranking",AppRanking)
        language.language("Get VIP Membership",GetVipMembership)
        language.language("Upgrade Premium",UpgradePremium)
        language.language("Try swiping right",TrySwipingRight)
        language.language("I'm new and don't know what to do",NewAndDontKnowWhatToDo)
        language.language("Announcement",Announcement)
        language.language("OK",Ok)
        language.language("Browser",Browser)
        language.language("The webpage failed to load",WebpageFailedToLoad)
        language.language("Tips0",Tips)
        language.language("Payment results",PaymentResults)
        language.language("Having trouble paying?",TroublePaying)
        // This key starts with a space.
        language.language(" 您的会员即将到期，请及时充值",MembershipAboutToExpire)
        // Unlike the key above it, this one has no leading space.
        language.language("VIP即将到期，请及时续费",VipAboutToExpire)
        language.language("App Routing", AppRouting)
        language.language("Per-app routing", PerAppRouting)
        language.language("App routing intro", AppRoutingIntro)
    }
}
