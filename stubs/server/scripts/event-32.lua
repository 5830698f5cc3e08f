-- Stand-in for the app's data server: event script 32 (EventScriptConfig), the script of the customer
-- form's "Website from email" button: it fills the Website with the email's domain. An email without
-- "@" has no domain, and the script fails (concatenating nil); the engine reports the failure.
local email = thisview:getControl("Email"):getValue()
thisview:getControl("Website"):setValue("www." .. string.match(email, "@(.+)$"))
