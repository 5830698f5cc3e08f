-- Stand-in for the app's data server: event script 31 (EventScriptConfig), the OnSave script of the
-- customer form. A customer must be reachable: with both Phone and Email empty the save is cancelled
-- and the status line says why.
local phone = thisview:getControl("Phone"):getValue()
local email = thisview:getControl("Email"):getValue()
if phone == "" and email == "" then
	thisview:setStatus("Not saved: give a phone or an email")
	cancelSave()
end
