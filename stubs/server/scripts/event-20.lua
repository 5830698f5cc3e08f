-- Stand-in for the app's data server: event script 20 (EventScriptConfig), the OnLoad script of the
-- customer form. It names the customer in the form's status line.
local name = thisview:getControl("Name")
if name ~= nil then
	thisview:setStatus("Editing " .. tostring(name:getValue()))
end
