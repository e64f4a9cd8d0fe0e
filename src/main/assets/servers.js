{"ConfigVersion":"1.0.0","Servers":[{"Server":"vpn1.example.net"},{"Server":"vpn2.example.net"}]}
