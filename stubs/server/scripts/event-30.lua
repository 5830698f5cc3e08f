-- Stand-in for the app's data server: event script 30 (EventScriptConfig), the OnChange script of the
-- customer form's Status. An inactive customer is not to be called: choosing Inactive hides the Phone
-- field, any other status shows it again.
local status = thiscontrol:getValue()
thisview:getControl("Phone"):setVisible(status ~= "Inactive")
